/*
 * Opens a device file as a pair of input and output streams, but only after checking it is both
 * readable and writable, and keeps the requested speed beside them.
 */
package com.android.jws;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial port device file opened for reading and writing at the given speed.
 */
public class JwsSerialPort {
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;
	private final int mSpeed;

	/**
	 * Throws before either stream is opened when the file lacks read or write permission; the
	 * output stream is opened in append mode, so it never truncates the device file.
	 */
	public JwsSerialPort(File device, int speed) throws IOException {
		if (!device.canRead() || !device.canWrite()) {
			throw new IOException("cannot open " + device + " for reading and writing");
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device, true);
		mSpeed = speed;
	}
}
