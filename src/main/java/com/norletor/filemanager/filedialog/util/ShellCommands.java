/*
 * Wraps a Runtime to start mv and rm -r as child processes. The caller owns each returned Process
 * and must wait for or destroy it.
 */
package com.norletor.filemanager.filedialog.util;

import java.io.IOException;

public class ShellCommands
{

	public final Runtime runtime;

	public ShellCommands(Runtime runtime)
	{
		this.runtime = runtime;
	}

	public final Process moveFile(String source, String dest) throws IOException
	{
		// An argument array runs mv without a shell, so spaces or quotes in paths need no
		// escaping.
		final String[] command =
		{ "mv", source, dest };
		return runtime.exec(command);
	}

	public final Process deleteRecursively(String path) throws IOException
	{
		final String[] command =
		{ "rm", "-r", path };
		return runtime.exec(command);
	}
}
