/*
 * Declares a class with no fields or behaviour of its own.
 */
package com.renlavio.android.mobile.bebar.model.publication;

public class PrivateChat {

}
