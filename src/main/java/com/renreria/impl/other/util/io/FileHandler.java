/*
 * Declares a callback that processes one File with context and extra arguments.
 */
package com.renreria.impl.other.util.io;

import java.io.File;

public interface FileHandler<C>{
	public Object handle(File f,C context,Object... args);
}
