/*
 * Captures an Android view hierarchy as a tree of DataView nodes and has JsonHelper turn it into a
 * JSON string. captureDom walks the children of the given ViewGroup recursively. parseDom then
 * passes the root view, the captured tree and the optional fragment to JsonHelper, which builds
 * the element tree and serialises it.
 */
package com.quarorix.quarorix.data

import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.quarorix.quarorix.utils.helper.JsonHelper
import com.quarorix.quarorix.utils.model.DataView

class ViewRepository(val jsonHelper: JsonHelper) {

    fun captureDom(viewGroup: ViewGroup): MutableList<DataView>{
        return findChilds(viewGroup, mutableListOf())
    }

    fun parseDom(rootView: View, dom: MutableList<DataView>, fragment: Fragment? = null): String {
        val root = jsonHelper.createChildElements(rootView, dom, fragment)
        return jsonHelper.quarorixChildElementToJson(root)
    }

    /**
     * Depth-first: each child ViewGroup gets its own list of descendants, leaf views get an empty
     * list, and the ViewGroup passed in is not added itself.
     */
    private fun findChilds(view: ViewGroup, messageElements: MutableList<DataView>): MutableList<DataView> {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            val childElements: MutableList<DataView> = if (child is ViewGroup) {
                findChilds(child, mutableListOf())
            } else {
                mutableListOf()
            }
            messageElements.add(DataView(child, childElements))
        }

        return messageElements
    }
}
