/*
 * Holds everything needed to offer a list of values for choosing and to apply the choice.
 */
package com.brirotix.player

data class ChoiceRequest(val id:String,val title:String,val values:List<String>,val current:String,val display:(String)->String,val apply:(String)->Unit,val page:Page,val heldOpen:Boolean=false,val selectionFocus:String?=null,val available:(String)->Boolean={true})
