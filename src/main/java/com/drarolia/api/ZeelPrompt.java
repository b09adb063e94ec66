/*
 * Holds a prompt's title, message and button label, plus an action_api string.
 */
package com.drarolia.api;

import java.io.Serializable;

public class ZeelPrompt implements Serializable {

	public String title;
	public String message;
	public String ok_label;
	public String action_api;

}
