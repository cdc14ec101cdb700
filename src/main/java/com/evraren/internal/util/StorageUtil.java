/*
 * Wraps java.io.File for folder creation, whole-file text writing and reading, and recursive
 * deletion, reporting results as booleans or null instead of throwing. writeFile and readFile
 * release their streams through Util.close, and readFile first checks that external storage is
 * mounted.
 */
package com.evraren.internal.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * StorageUtil Class
 * - 파일 관련
 */
public class StorageUtil {
	
	private static final String TAG = StorageUtil.class.getName();
	
	/**
	 * Returns true only when mkdirs creates the folder now; an existing directory gives false, and
	 * a plain file at the path also gives false because mkdirs cannot replace it.
	 */
	public static boolean makeFolder(String pPath) {
		File file = new File(pPath);
		if (!file.exists() || !file.isDirectory()) {
			return file.mkdirs();
		} else {
			return false;
		}
	}
	
	public static boolean isExistFolder(String pPath) {
		// Also true when the path is a regular file, since only existence is checked.
		return new File(pPath).exists();
	}
	
	/**
	 * 파일 쓰기
	 * @param pFilePath 경로
	 * @param pContent 내용
	 * @param pIsAppend 이어쓰기 여부
	 * @return 성공 여부
	 */
	public static boolean writeFile(String pFilePath, String pContent, boolean pIsAppend) {
		boolean result = false;
		BufferedWriter writer = null;
		
		try {
			File f = new File(pFilePath);

			// FileWriter creates a missing file; an existing read-only file is skipped, and false
			// is returned without an exception.
			if (!f.exists() || f.canWrite()) {

				writer = new BufferedWriter(new FileWriter(f, pIsAppend));
				writer.write(pContent);
				writer.flush();
				
				result = true;
			}
		} catch (Exception e) {
			SelvasLog.e(TAG, e.getMessage(), e);
		} finally {
			Util.close(writer);
		}
		return result;
	}
	
	/**
	 * 파일 읽기
	 * @param pFilePath 경로
	 * @return 문자열
	 */
	public static String readFile(String pFilePath) {
		if (!isAvailableSdcard()) {
			return null;
		}
		
		if(!new File(pFilePath).exists()){
			return null;
		}

		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(pFilePath));
			String s;
			
			// readLine strips line breaks and none are added back, so lines "a" and "b" come back
			// as "ab"; after a read error the text read so far is returned.
			while ((s = reader.readLine()) != null) {
				sb.append(s);
			}
			reader.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			Util.close(reader);
		}
		
		return sb.toString();
	}
	
	/**
	 * 파일 및 폴더 삭제
	 * @param pPath 경로
	 * @return 성공 여부
	 */
	public static boolean deleteFile(String pPath) {
		if(pPath == null){
			return false;
		}
		
		File file = new File(pPath);
		if(!file.exists()){
			return false;
		}
		
		// Children are deleted first because File.delete fails on a non-empty directory; their
		// results are ignored, so the return value reflects only the top-level delete.
		if(file.isDirectory()){
			File[] child = file.listFiles();
			if (child != null) {
				for (File f : child) {
					if (f.isDirectory()) {
						deleteFile(f.getAbsolutePath());
					}
					
					f.delete();
				}
			}
		}
		return file.delete();
	}
	
	public static boolean isAvailableSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
