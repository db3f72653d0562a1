package com.tools.routine;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class GzipTools {
	private static SQLiteDatabase database = null;

	/**
	 * Inflates a whole gzip byte array in 1024-byte reads and returns null when anything fails,
	 * including non-gzip input.
	 */
	public static byte[] gunzip(byte[] bs0) {// function to do a gunzip on an
												// incoming byte string 'bs0'
		byte[] ret = null;
		try {
			// note this is all byte operations, not char
			ByteArrayInputStream bis = new ByteArrayInputStream(bs0);
			GZIPInputStream g = new GZIPInputStream(bis);
			byte buffer[] = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				// read the input stream
				int bytes = g.read(buffer, 0, buffer.length);
				if (bytes == -1)
					break; // eof
				// write out bytes we read
				baos.write(buffer, 0, bytes);
			}
			ret = baos.toByteArray();
			baos.flush();
			baos.close();
			g.close();
			bis.close();
		} catch (Exception e) {
             e.printStackTrace();
        }
		return ret;
	}
}
