/*
 * Pairs a title and message with the action to run once confirmed.
 */
package com.brirotix.player

data class Confirmation(val title:String,val text:String,val action:()->Unit)
