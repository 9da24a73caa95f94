/*
 * Plays a video after caching it to local storage. onCreate reads the URL, display name and file
 * name from the launching intent and starts a DownloadThread on a worker thread. That thread
 * reuses an existing file or downloads into it, then posts a result code to downloadHandler, which
 * on success starts VideoView playback from the local path. The volatile isBack flag, set by the
 * title bar or the back key, is shared by both threads: it halts the copy loop and makes the
 * handler ignore late results.
 */
package com.synovex.gyapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.view.TitileBar;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlayerActivity extends Activity{
	
	private final static String TAG = PlayerActivity.class.getSimpleName();
	
	TitileBar titileBar= null;
	String videoUrl = null;
	String name=null;
	String fileName = null;
	ProgressBar loadPb = null;
	VideoView playerVv =null;
	String path = null;
	MediaController mediaco = null;
	/**
	 * Written on the UI thread and read by the download thread's copy loop, hence volatile; once
	 * set to true, nothing in this activity sets it back to false.
	 */
	volatile boolean isBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		videoUrl = getIntent().getStringExtra("videoUrl");
		name = getIntent().getStringExtra("name");
		fileName = getIntent().getStringExtra("fileName");
		
		titileBar = (TitileBar) findViewById(R.id.title_bar);
		titileBar.setOnTitleBarEvent(new TitileBar.TitleBarEvent() {
			@Override
			public void onTitleBarEvent() {
				Log.e(TAG, "onTitleBarEvent");
				isBack = true;
				PlayerActivity.this.finish();
			}
		});
		
		loadPb = (ProgressBar) findViewById(R.id.load_pb);
		playerVv = (VideoView) findViewById(R.id.player_vv);
		mediaco = new MediaController(this);
		
		// Without a URL nothing is downloaded and the player stays as laid out.
		if(videoUrl!=null){
			Log.e(TAG, videoUrl);
			Log.e(TAG, fileName);
			titileBar.setTitle(name);
			loadPb.setVisibility(ProgressBar.VISIBLE);
			playerVv.setVisibility(VideoView.INVISIBLE);
			Toast.makeText(getBaseContext(), "正在加载视频...", Toast.LENGTH_SHORT).show();
			// DownloadThread is used only as a Runnable here, so its run executes on the new
			// Thread.
			new Thread(new DownloadThread(downloadHandler, videoUrl, fileName, LocationApi.FILE_DIR)).start();
		}
	}

	Handler downloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the user has left are dropped, so the views of a finishing
			// activity are not touched.
			if(!isBack){
				switch (msg.what) {
				case Constant.DOWNLOAD_OK_CODE:
					loadPb.setVisibility(ProgressBar.INVISIBLE);
					playerVv.setVisibility(VideoView.VISIBLE);
					path = msg.getData().getString("result");
					// The result has the form "successful:<path>", so the second token after
					// splitting on colons is the path: "successful:/dir/a.mp4" gives "/dir/a.mp4".
					path = path.split(":")[1];
					Log.e(TAG, "LocalPath--->"+path);
					playerVv.setVideoPath(path);
					// Controller and VideoView are linked both ways before start so that the
					// playback controls drive this view.
					playerVv.setMediaController(mediaco);
					mediaco.setMediaPlayer(playerVv);
					playerVv.requestFocus();
					playerVv.start();
					Toast.makeText(getBaseContext(), "下载成功...", Toast.LENGTH_SHORT).show();	
					break;
				case Constant.DOWNLOAD_FAILED_CODE:
					finish();
					Toast.makeText(getBaseContext(), "下载失败...", Toast.LENGTH_SHORT).show();
					break;
				case Constant.CONNECT_TIEMOUT_CODE:
					Toast.makeText(getBaseContext(), "网络连接超时。", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	private class DownloadThread extends Thread{
		String httpUrl = null;
		String fileName = null;
		String defaultDir = null;
		
		Handler handler = null;
		
		String path = null;
		File file = null;
		
		/**
		 * Sent as is on success and negated on failure; it also appears in the exception log.
		 */
		int flag = Constant.DOWNLOAD_OK_CODE;
		
		public DownloadThread(Handler handler, String httpUrl, String fileName,String defaultDir){
			this.handler = handler;
			this.httpUrl = httpUrl;
			this.fileName = fileName;
			this.defaultDir = defaultDir;
		}
		public void setPath(String path){
			this.path = path;
		}
		public void setFlag(int flag){
			this.flag = flag;
		}
		@Override
		public void run(){
			super.run();
			String result = null;
			// checkFileExist also sets path and file, which downloadFileToSdCard writes to, so it
			// must run first.
			if(checkFileExist()){
				result = "successful:"+path;
			}else{
				result = downloadFileToSdCard(httpUrl, fileName);
			}
			Log.e(TAG,"Download:"+result);
			Message message = new Message();
			// There are three outcomes. "failed" sends the negated flag. "successful:..." sends
			// flag with the string in the "result" bundle. Anything else sends the timeout code;
			// this is the untouched "timeout" default after an IOException. Both non-success
			// branches delete the file at path.
			if(result.contains("failed")){
				message.what = -flag;
				FileUtils.deleteFileByPath(path);
			}else if(result.contains("successful")){
				message.what = flag;
				Bundle bundleData = new Bundle();
				bundleData.putString("result", result);
				message.setData(bundleData);
			}else{
				message.what = Constant.CONNECT_TIEMOUT_CODE;
				FileUtils.deleteFileByPath(path);
			}
			handler.sendMessage(message);
		}
		public boolean checkFileExist(){
			boolean exist = false;
			// Builds path either from defaultDir, creating that directory one level deep, or from
			// a path set earlier through setPath, and then appends the file name.
			if(path==null){
				new File(defaultDir).mkdir();
				path = defaultDir+"/"+fileName;
			}else{
				path = path+"/"+fileName;
			}
			file = new File(path);
			if(file.exists()){
				exist = true;
				Log.e(TAG, "file is exist.");
			}else{
				// A missing file is created empty so the download can stream into it; a file
				// already present counts as cached and is not fetched again.
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return exist;
		}
		public String downloadFileToSdCard(String httpUrl, String fileName){
			// Stays "timeout" only when an IOException skips every assignment below, which run
			// maps to the timeout code.
			String result = "timeout";
			HttpURLConnection conn = null;
			try{
				URL myFileUrl= new URL(httpUrl);
				conn=(HttpURLConnection) myFileUrl.openConnection();
				conn.setConnectTimeout(30*1000);
				int code = conn.getResponseCode();
				if(code==200){
					String type = conn.getContentType();
					// A response whose content type mentions JSON is not saved and counts as a
					// failure.
					if(!type.contains("json")){
						try(InputStream input = conn.getInputStream(); OutputStream output = new FileOutputStream(file)){
							byte[] buffer = new byte[1024*8];
							// Copies in 8 KB chunks until read returns no bytes (-1 at end of
							// stream) or isBack is set; try-with-resources closes both streams
							// either way.
							while(!isBack){
								int count;
								count = input.read(buffer);
								if(count<=0){
									break;
								}
								output.write(buffer, 0, count);
							}
							output.flush();
						}
						// An interrupted copy leaves a partial file, so it is reported as failed,
						// which makes run delete it.
						if(isBack){
							result = "failed";
						}else{
							result = "successful:"+path;
						}
					}else{
						result = "failed";
						Log.e(TAG,"conn.getContentType().contains(\"json\")");
					}
				}else{
					result = "failed";
				}
			}catch(IOException e){
				Log.e(TAG,"DOWNLOAD: flag = "+flag+", "+e.getMessage());
			}finally{
				if(conn!=null){
					conn.disconnect();
				}
			}
			return result;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only marks the exit for the download thread; the key event is still passed to the
		// superclass for normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBack = true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
