// Stand-in for the host (brigadier): a command line that can't be parsed or run, with a message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
