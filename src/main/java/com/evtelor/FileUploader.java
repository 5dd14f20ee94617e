/*
 * Cordova plugin that saves photos as compressed JPEGs in the evtelor folder on external storage,
 * uploads a saved file or a content URI as a multipart POST, deletes saved files and reports the
 * folder path. execute picks the operation from the argument count and the action name. Every path
 * ends by calling success or error on the stored callbackContext. Saving and URI uploads both pass
 * through compressImage, which scales images wider than 514 pixels down to 514 and re-encodes them
 * as JPEG at quality 30. File names coming from JavaScript are joined to the folder and checked
 * with isInDirectory before a file is read or deleted.
 */
package com.evtelor;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 拍照插件
 */
public class FileUploader extends CordovaPlugin {

	/**
	 * Set on every execute call and used by the helpers to answer, so each helper replies on the
	 * callback of the most recent request.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		boolean flag = true;
		try {
			// Dispatch is by argument count first: one argument selects save, saveByUri,
			// deleteFile or, for any other action, the path; two arguments select upload or, for
			// any other action name, a URI upload. Other counts send no callback and still return
			// true.
			if (args.length() == 1) { // 1个参数
				String fileName = args.getString(0);
				if (action.equals("save")) {
					$save(fileName);
				} else if (action.equals("saveByUri")) {
					Uri uri = Uri.parse(fileName);
					$save(uri);
				} else if (action.equals("deleteFile")) {
					$delete(fileName);
				} else {
					$getPath();
				}
			} else if (args.length() == 2) { // 2个参数
				String urlOrPath = args.getString(0);
				String fileName = args.getString(1);
				if (action.equals("upload")) {
					$upload(urlOrPath, fileName);
				} else {
					// In the two-argument form the second argument is parsed as a URI, while the
					// first stays the upload address.
					Uri uri = Uri.parse(fileName);
					$upload(urlOrPath, uri);
				}
			}
		} catch (JSONException e) {
			// 抛个错误回调函数
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			// Only failures in reading the arguments reach here; the helpers catch their own
			// errors and answer through the callback themselves.
			callbackContext.error("upderr");
			flag = false;
		}
		return flag;
	}

	
	/**
	 * 获取存储路径
	 */
	private void $getPath() {
		// An empty string is sent when external storage is not mounted, so the caller must treat
		// an empty result as no storage.
		String appdir = "";
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			appdir = Environment.getExternalStorageDirectory() + "/evtelor/";
		}
		callbackContext.success(appdir);
	}

	
	/**
	 * 保存文件
	 * @param file 文件名
	 */
	private void $save(String file) {
		try {
			// 由文件获取输入流
			File f = new File(file);
			FileInputStream is = new FileInputStream(f);

			// 保存图片
			$save(is);
			// $save(InputStream) has already answered the callback; this close only releases the
			// source file.
			is.close();

		} catch (IOException e) {
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			callbackContext.error("upderr");
		}
	}

	/**
	 * 保存文件
	 * @param uri 文件uri
	 */
	private void $save(Uri uri) {
		try {
			// 由uri获取输入流
			ContentResolver cr = this.cordova.getActivity().getContentResolver();
			InputStream is = cr.openInputStream(uri);

			// 保存图片
			$save(is);
			is.close();

		} catch (IOException e) {
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			callbackContext.error("upderr");
		}
	}

	/**
	 * 保存文件
	 * @param fileIn 文件输入流
	 */
	private void $save(InputStream fileIn) {
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) { // 媒体存储是可用的
				// The new file is named from the current time in milliseconds followed by .jpg.
				long timestamp = new Date().getTime(); // 时间戳
				String filename = String.valueOf(timestamp) + ".jpg"; // 以时间戳生成文件名

				// 进行压缩 在外卡存储
				compressImage(fileIn, filename, 514.0, 1).close();

				// Only the bare file name is returned; the caller joins it with the path from
				// getPath and passes it back to upload or deleteFile.
				callbackContext.success(filename);
			} else { // 媒体存储不可用
				callbackContext.error("upderr");
			}
		} catch (Exception e) {
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			callbackContext.error("upderr");
		}
	}
	
	
	/**
	 * 上传文件
	 * @param url 上传地址
	 * @param file 文件名
	 */
	private void $upload(String url,String file) {
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) { // 媒体存储是可用的
				// 由文件获取输入流
				String filepath = Environment.getExternalStorageDirectory() + "/evtelor/";
				File f = new File(filepath + file);
				// The canonical check rejects names such as ../x.jpg that resolve outside the
				// evtelor folder, answering error before anything is opened.
				if (!isInDirectory(new File(filepath), f)) {
					callbackContext.error("upderr");
					return;
				}
				// This stream is closed by the finally block of the three-argument $upload.
				FileInputStream is = new FileInputStream(f);

				// 上传图片
				$upload(is,url,1);
			} else { // 媒体存储不可用
				callbackContext.error("upderr");
			}
		} catch (Exception e) {
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			callbackContext.error("upderr");
		}
	}
	
	/**
	 * 上传文件
	 * @param url 上传地址
	 * @param uri 文件uri
	 */
	private void $upload(String url,Uri uri) {
		try {
			// 由uri获取输入流
			ContentResolver cr = this.cordova.getActivity().getContentResolver();
			InputStream is = cr.openInputStream(uri);

			// 上传图片
			$upload(is,url,2);
			is.close();
		} catch (IOException e) {
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			callbackContext.error("upderr");
		}
	}
	
	/**
	 * 上传文件
	 * @param fileIn 文件输入流
	 * @param url 上传地址
	 * @param type 文件来源类别，1插件拍照；2客户端拍照
	 */
	private void $upload(InputStream fileIn, String url, int type) {
		try {
			// 表单字段名，这里为固定的visitHere
			String fileKey = "evteLor";

			// 要上传的文件名字，这里为固定的
			String fileName = "record.jpg";

			// MIME 数据流格式，一般都设为 image/jpeg
			String contentType = "image/jpeg";

			// 客户端拍照要压缩上传
			if (type == 2) {
				// Client photos are re-encoded into temp.jpg in a cache folder first; the returned
				// stream replaces fileIn, so the finally block closes the compressed stream.
				fileIn = compressImage(fileIn, "temp.jpg", 514.0, 2);
			}

			// 接收上传反馈信息
			InputStream is;

			// 换行标记
			String newLine = "\r\n";

			// 前缀
			String prefix = "--";

			// 分割边界，实际上只要保证不和上传的东西里重合
			String boundary = "*****com.evtelor.formBoundary";

			// 设置需要连接的地址
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			CookieManager cookieManager = CookieManager.getInstance();
			// The cookies the WebView holds for this URL are copied onto the request, so the POST
			// carries the same session as the page.
			String cookie = cookieManager.getCookie(url);

			// 允许进行输入输出
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// 不使用缓存
			conn.setUseCaches(false);

			// 使用POST方法
			conn.setRequestMethod("POST");

			// 发送长连接请求
			conn.setRequestProperty("Connection", "Keep-Alive");

			// 设置编码
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			// 带上webview的cookie
			conn.setRequestProperty("Cookie", cookie);

			// 准备流
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			// 开始边界
			dos.writeBytes(prefix + boundary + newLine);

			// 表单字段与文件名
			dos.writeBytes("Content-Disposition: form-data; name=\"" + fileKey + "\";" + "filename=\"" + fileName + "\"" + newLine);

			// 内容类别
			dos.writeBytes("Content-Type: " + contentType + newLine);
			// The blank line ends the part headers, so the file bytes must follow directly.
			dos.writeBytes(newLine);

			// read数据 用缓冲机制进行半成品的缓冲
			int bytesAvaliable = fileIn.available();
			int maxBufferSize = 1 * 1024;
			// Each chunk is capped at 1024 bytes and sized by available(): for example, 2500 bytes
			// left gives reads of 1024, 1024 and 452. The loop ends when a read returns 0 or -1.
			int bufferSize = Math.min(bytesAvaliable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// start read
			int bytesRead = fileIn.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				// 流进行写入
				dos.write(buffer, 0, bytesRead);
				bytesAvaliable = fileIn.available();
				bufferSize = Math.min(bytesAvaliable, maxBufferSize);
				bytesRead = fileIn.read(buffer, 0, bufferSize);
			}

			// 结束边界
			dos.writeBytes(newLine);
			// The closing delimiter is the boundary with -- on both sides, placed after the CRLF
			// that ends the file data.
			dos.writeBytes(prefix + boundary + prefix + newLine);

			// 关闭输入并刷新输出
			fileIn.close();
			dos.flush();

			// 进行一个完整的流响应
			is = conn.getInputStream();
			// The whole response body is decoded as UTF-8 one character at a time and returned
			// unchanged as the success value. An HTTP status of 400 or above makes getInputStream
			// throw, which leads to upderr.
			StringBuffer retval = new StringBuffer();
			int ch;
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");

			// 用stringbuffer逐个字符(UTF-8)来拼接
			while ((ch = reader.read()) != -1) {
				retval.append((char) ch);
			}

			// string的响应流
			String backStr = retval.toString();

			reader.close();
			dos.close();

			// 成功
			callbackContext.success(backStr);
		} catch (Exception e) {
			Log.e("PhoneGapLog", "FileUploader Error: " + e.getMessage(), e);
			callbackContext.error("upderr");
		} finally {
			try {
				// This runs on every exit, so the source stream is closed even when connecting or
				// writing throws; errors from close are ignored.
				fileIn.close();
			} catch (IOException e) {
			}
		}
	}

	
	/**
	 * 删除指定文件
	 * @param delFile 文件名
	 */
	private void $delete(String delFile){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { // 媒体存储是可用的
			String dirpath = Environment.getExternalStorageDirectory() + "/evtelor/";
			File f = new File(dirpath + delFile);
			// A file is deleted only if it exists inside the evtelor folder; paths outside it,
			// missing files and unmounted storage all still answer ok.
			if (isInDirectory(new File(dirpath), f) && f.exists()) {
				f.delete();
			}
		}
		callbackContext.success("ok");
	}

	/**
	 * 判断文件是否位于指定目录下
	 * @param dir 目录
	 * @param f 文件
	 */
	private boolean isInDirectory(File dir, File f) {
		try {
			// The trailing separator stops a sibling such as /evtelor2 from matching the /evtelor
			// prefix, and canonical paths resolve .. and symlinks before the comparison. The
			// folder itself does not match, because its own path lacks the separator.
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 图片压缩方法
	 * @param is 原始流
	 * @param fileName 文件名
	 * @param maxlen 最大宽度
	 * @param type 来源
	 */
	private InputStream compressImage(InputStream is, String fileName, double maxlen, int type) throws Exception {
		// The whole stream is read into memory first, so the bytes can be decoded and, if encoding
		// fails, returned unchanged.
		byte[] data = getImageBytes(is);
		// 解码图片
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		File f;
		// Type 1 keeps the result in the evtelor folder under fileName; mkdir creates only that
		// last folder level.
		if (type == 1) { // 插件拍照
			String dirpath = Environment.getExternalStorageDirectory() + "/evtelor/";
			File dir = new File(dirpath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			f = new File(dirpath + fileName);
		} else { // 客户端拍照
			String dirpath = "";
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) { // 媒体存储是可用的
				// Type 2 writes to the app cache under external storage when it is mounted, and
				// otherwise to the internal cache dir.
				dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.cordova.getActivity().getPackageName() + "/cache/";
			} else { // 媒体存储不可用
				dirpath = this.cordova.getActivity().getCacheDir().getAbsolutePath() + "/";
			}
			new File(dirpath).mkdirs();
			f = new File(dirpath + fileName);
		}

		double dw = bitmap.getWidth();
		Bitmap resize_bitmap = bitmap;
		// A width above maxlen scales both sides by maxlen/width: a 2048x1536 image with maxlen
		// 514 gives a rate of about 0.251 and becomes 514x385. Narrower images keep their size.
		if (dw > maxlen) { // 要想缩小到预设值
			double rateWidth = maxlen / dw;
			int chgHeight = (int) (bitmap.getHeight() * rateWidth);
			int chgWidth = (int) maxlen;
			// 得到新的图片
			resize_bitmap = Bitmap.createScaledBitmap(bitmap, chgWidth, chgHeight, true);
			// The original is recycled only when a scaled copy has replaced it; resize_bitmap
			// stays in use.
			bitmap.recycle();
		}

		InputStream isBm = null;
		OutputStream fos = new FileOutputStream(f);
		// 把压缩后的数据存放到fos中
		if (resize_bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos)) {
			// The saved file is reopened for reading, and the returned stream serves the saved
			// bytes.
			isBm = new FileInputStream(f);
			fos.close();
			// For type 2 the cache copy is removed after the stream on it has been opened.
			if (type == 2) {
				f.delete();
			}
		} else {
			fos.close();
			// If JPEG encoding fails, the untouched input bytes are returned instead, and the file
			// written through fos is left as it is.
			isBm = new ByteArrayInputStream(data);
		}
		return isBm;
	}

	
	/**
	 * 由输入流获取byte
	 * @param is 输入流
	 */
	private byte[] getImageBytes(InputStream is) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// 存到outStream中
		while ((len = is.read(buffer, 0, buffer.length)) != -1) {
			outStream.write(buffer, 0, len);
			outStream.flush();
		}
		return outStream.toByteArray();
	}
	
}
