package cn.net.zalvotia.clamptable.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content Uris for the app's files (saved records, downloaded update), through the FileProvider
 * that the manifest declares.
 */
public class FileProvider7 {

	private FileProvider7() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}
}
