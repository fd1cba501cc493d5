/*
 * Declares an empty class with no fields and no methods.
 */
package com.quanevo.app.Models;

public class DataModel
{
}
