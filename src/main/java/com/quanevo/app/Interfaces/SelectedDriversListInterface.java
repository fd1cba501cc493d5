/*
 * Click callback reporting which Driver was tapped and its position in the list.
 */
package com.quanevo.app.Interfaces;

import com.quanevo.app.Models.Driver;

public interface SelectedDriversListInterface {

    void onDriverClick(Driver driver,int position);
}
