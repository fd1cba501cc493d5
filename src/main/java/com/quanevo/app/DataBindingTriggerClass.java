package com.quanevo.app;

/****
 * Empty on purpose; it only exists to trigger generation of the data binding classes.
 */
public class DataBindingTriggerClass {

}
