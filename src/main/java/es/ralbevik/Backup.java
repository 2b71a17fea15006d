/*
 * Copies the database file between app storage and external storage on a worker thread, then
 * reports the result to the Handler given at construction. The caller sets operacion before
 * start(): true makes a backup, false a restore. run() sends one Message whose obj is "BACKUP" or
 * "RESTORE" and whose what is 1 on success or 2 on failure. A backup message also carries the
 * target path under the key "ruta".
 */
package es.ralbevik;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class Backup extends Thread{
	final String DBname = "BarPOS";
	/**
	 * Resolved under Environment.getDataDirectory(), so both copies reach the file this app opens
	 * as DBarPos.
	 */
	final String currentDBPath = "/data/es.ralbevik/databases/DBarPos";
	private Handler l_manejador;
	/**
	 * Read only in run(), so it must be set before start().
	 */
	public boolean operacion = false;

	public Backup(Handler manejador) {
		l_manejador = manejador;
	}

	public void run() {
		Message msg=new Message();
		if(operacion){
			msg.obj="BACKUP";
			Bundle bundle = new Bundle();
			bundle.putString("ruta", Environment.getExternalStorageDirectory().getPath()+"/BarPOS/DBarPos");
			msg.setData(bundle);
			if (hazBackup())
				msg.what=1;
			else
				msg.what=2;
		}else{
			msg.obj="RESTORE";
			if (hazRestore())
				msg.what=1;
			else
				msg.what=2;

		}
		l_manejador.sendMessage(msg);
	}
	/**
	 * Returns false if external storage is not writable, the source file is missing, or any
	 * exception occurs. The source and destination channels are closed in finally even if the
	 * transfer fails.
	 */
	public boolean hazBackup() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
				String backupDBPath = "/BarPOS/DBarPos";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					try {
						// Copies the whole source, src.size() bytes, starting at position 0 of the
						// destination.
						dst.transferFrom(src, 0, src.size());
					} finally {
						src.close();
						dst.close();
					}
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Same copy as hazBackup with the two files swapped: the external file replaces the app's
	 * database file, and the same checks decide between true and false.
	 */
	public boolean hazRestore() {

		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			if (sd.canWrite()) {
				String archivo = "/BarPOS/DBarPos";
				File currentDB = new File(sd, archivo);
				File backupDB = new File(data, currentDBPath);
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
					} finally {
						src.close();
						dst.close();
					}
					return true;
				}
			}
			return false;

		} catch (Exception e) {
			return false;
		}

	}

}
