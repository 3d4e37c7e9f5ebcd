/*
 * Empty model type with no fields or methods.
 */
package com.renlavio.android.mobile.bebar.model;

public class Chat {
}
