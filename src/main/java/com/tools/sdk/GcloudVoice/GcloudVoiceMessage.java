/*
 * Wraps the GCloudVoice engine for recording, uploading, downloading and playing voice messages,
 * and sends the results back to native code. InitGVoice sets up the engine once, behind the static
 * _isInit flag. Before that, every other static call does nothing or returns false. StartRecording
 * saves the file path in _recordingPath, which UploadMessage later sends, so a recording must come
 * before an upload. Engine results arrive on Notify, which queues Runnables onto
 * AppActivity.instance.gameScene so that the native On* methods run from that queue.
 */
package com.tools.sdk.GcloudVoice;

import android.util.Log;

import com.zaltalin.stormofwar.AppActivity;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.gcloud.voice.IGCloudVoiceNotify;
import com.tools.routine.DataTools;

import java.io.File;

public class GcloudVoiceMessage {
	/**
	 * Created on the first GetInstance call. It holds no state of its own, because every field is
	 * static.
	 */
	private static GcloudVoiceMessage m_instance = null;
	
	/*要修改成自己应用的appID ,key*/
    private static String appID = "YOUR_GVOICE_APP_ID";
    private static String appKey = "YOUR_GVOICE_APP_KEY";
    
    /**
     * Set before the engine calls run, so any later InitGVoice is ignored whatever its userId, and
     * the first userId stays in use.
     */
    private static boolean _isInit = false; 
    private static GCloudVoiceEngine engine = null;
    /**
     * Absolute path of the last file passed to StartRecording. It stays null until then and is
     * reused by every UploadMessage.
     */
    private static String _recordingPath;
	
	public static GcloudVoiceMessage GetInstance()
	{
		if(m_instance == null)
			m_instance = new GcloudVoiceMessage();
		return m_instance;
	}
	
	/**
	 * Calls GetInstance only for its side effect. The returned engine is the static field, which
	 * stays null until initEngine has run.
	 */
	public static GCloudVoiceEngine GetEngineInstance()
	{
		GetInstance();
		return engine;
	}
	
	public void initEngine(String userId)
	{		
		if(_isInit == false)
		{
			_isInit = true;
	    	
	    	// Needs AppActivity.instance to be non-null, because both the application context and
	    	// the activity are taken from it.
	    	GCloudVoiceEngine.getInstance().init(AppActivity.instance.getApplicationContext(), AppActivity.instance);
	    	engine = GCloudVoiceEngine.getInstance();
			// SetAppInfo runs before Init, so the engine starts with this app's keys and the given
			// userId.
			engine.SetAppInfo(appID, appKey, userId);
	    	engine.Init();
	    	engine.SetMode(0);
	    	
	        Notify notify = new Notify();
	    	// Notify is an inner class, so it is built from this instance; from here on it
	    	// receives every engine callback.
	    	engine.SetNotify(notify);
		}
	}
	
	public static void InitGVoice(String userId)
	{
		GetInstance().initEngine(userId);
	}
	
	//语音留言
	public static void SetMessageMode()
	{
		if(_isInit)
			GetEngineInstance().SetMode(2);
	}
	
	public static void ApplyMessageKey()
	{
		// No result is returned here; the outcome arrives later in Notify.OnApplyMessageKey.
		if(_isInit)
			GetEngineInstance().ApplyMessageKey(5000);
	}
	
	//录制语音
	public static boolean StartRecording(String filename)
	{
		if(_isInit)
		{
			// File joins the docs directory and filename; for example, a directory /d and name a
			// gives /d/a, and that absolute path is kept for UploadMessage.
			File file = new File(DataTools.internalDocsDir,filename);  
			_recordingPath = file.getAbsolutePath();
			int ret = GetEngineInstance().StartRecording(_recordingPath);
			// The engine returns 0 for success; any other code yields false.
			return ret == 0;
		}
		
		return false;
	}
	
	public static boolean StopRecording()
	{
		if (_isInit)
		{
			int ret = GetEngineInstance().StopRecording();
			return ret == 0;
		}
		
		return false;
	}
	
	/**
	 * 下载语音文件
	 * @param fileID 	语音文件所属id
	 * @param filename 	要保存的语音文件名(放文档目录)
	 */
	public static boolean DownloadMessage(String fileID,String filename)
	{
		if(_isInit)
		{
			String filePath = DataTools.internalDocsDir+"/"+filename;
			// true reflects only the immediate return code 0. The actual download result comes
			// later through Notify.OnDownloadFile.
			int ret = GetEngineInstance().DownloadRecordedFile(fileID,filePath,5000);
			return ret == 0;
		}
		
		return false;
	}
	
	public static boolean StartPlayingRecord(String filename) 
	{
		if(_isInit)
		{
			String filePath = DataTools.internalDocsDir + "/" + filename; 
			// When playback ends, Notify.OnPlayRecordedFile is called, and it triggers
			// OnFinishPlayingGVoiceRecord.
			int ret = GetEngineInstance().PlayRecordedFile(filePath);
			System.out.println("**********StartPlayingRecord result:"+ret);
			return ret == 0;
		}
		
		return false;
	}
	
	public static boolean StopPlayingRecord() 
	{
		if(_isInit)
		{
			int ret = GetEngineInstance().StopPlayFile();
			return ret == 0;
		}
		
		return false;
	}
	
	
	/**
	 * 上传录制好的内容及超时时间
	 */
	public static boolean UploadMessage() 
	{
		if(_isInit)
		{
			// Uploads the file named by the last StartRecording; if nothing was ever recorded,
			// _recordingPath is null. The outcome arrives in OnUploadFile.
			int ret = GetEngineInstance().UploadRecordedFile(_recordingPath,15000);
			System.out.println("**********UploadMessage result:" + ret);
			return ret == 0;
		}
		
		return false;
	}
	
	public static void Poll()
	{
		if(_isInit)
		{
			GetEngineInstance().Poll();    
		}
	}
	
	public static void Pause()
	{
		if(_isInit)
		{
			GetEngineInstance().Pause();
		}
	}
	
	public static void Resume()
	{
		if(_isInit)
		{
			GetEngineInstance().Resume();
		}
	}
	
	public static void SetMaxMessageLength(int maxLength)
	{
		if(_isInit)
		{
			GetEngineInstance().SetMaxMessageLength(maxLength);
		}
	}
	
	//添加到队列事件的函数
	public static void AddToQueueEvent(Runnable runnable) 
	{ 	
		// Runs the Runnable on gameScene's queue instead of the calling thread; every native On*
		// callback in Notify goes through here.
		AppActivity.instance.gameScene.queueEvent(runnable);
	}
	
	public static void init() {
		initJNI();
	}
	
	//申请语音key完成回调函数
	public static native void OnApplyGVoiceMessageKey();
	
	//下载语音文件结果回调函数
	public static native void OnDownloadGVoiceMsg(boolean success, String content);

	//播放录制文件完成回调函数
	public static native void OnFinishPlayingGVoiceRecord();

	//上传语音文件结果回调函数
	public static native void OnUploadMessage(boolean success, int recordTime, String content);

	
	
	private static native void releaseJNI();
	private static native void initJNI();
	
	
	/**
	 * Each result callback passes its work to AddToQueueEvent; the other callbacks only log or do
	 * nothing.
	 */
	class Notify implements IGCloudVoiceNotify {  
        @Override  
        public void OnApplyMessageKey(int code) {  
        	AddToQueueEvent(new Runnable() 
        	{ 
        		public void run() {  
        			OnApplyGVoiceMessageKey();
        	 } 
        	}); 
        }  
        @Override  
        public void OnDownloadFile(int code, String filePath, String fileID) {  
        	AddToQueueEvent(new Runnable() 
        	{ 
        		public void run() {  
        			
        			// Only code 13 counts as a successful download; in both cases filePath is
        			// passed on as the content.
        			if(code == 13)
            		{
            			OnDownloadGVoiceMsg(true,filePath);
            		}
            		else
            		{
            			OnDownloadGVoiceMsg(false,filePath);
            		}
        	 } 
        	}); 
        }  
        @Override  
        public void OnUploadFile(int code, final String filePath, final String fileID) {  
            // Only code 11 counts as success. On success, the recording length is read back from
            // the file and sent along with the fileID.
            if (11 == code) {   
                final int fileTime;            
                int[] fileBytes = new int[] { 12 };  
                float[] fileTimeF = new float[] { 0.1F }; 
                // GetFileParam fills the one-element arrays as out-parameters, and index 0 of
                // fileTimeF receives the length.
                GetEngineInstance().GetFileParam(filePath, fileBytes, fileTimeF);                  
                // The cast truncates toward zero, so a length of 3.7 becomes 3.
                fileTime = (int) fileTimeF[0];
                
                AddToQueueEvent(new Runnable() 
                { 
                	public void run() {  
                		OnUploadMessage(true,fileTime,fileID);
                        } 
                }); 
                
            }
            else
            {
            	AddToQueueEvent(new Runnable() 
                { 
                        public void run() {  
                        	// On failure, the native side receives length 0 and empty content.
                        	OnUploadMessage(false,0,"");
                } 
            	}); 
            }
        }
        @Override  
        public void OnPlayRecordedFile(int code, String filePath) {  
            Log.i("GCloudVoiceNotify", "OnPlayRecordedFile CallBack code=" + code + " filePath:" + filePath);  
        	// OnFinishPlayingGVoiceRecord is called whatever the code, so native code cannot tell
        	// a failed playback from a finished one.
        	AddToQueueEvent(new Runnable() 
            { 
                    public void run() {  
                    	OnFinishPlayingGVoiceRecord();
            } 
        	}); 
        	
        }  
        @Override  
        public void OnSpeechToText(int code, String fileID, String result) {  
            Log.i("GCloudVoiceNotify", "OnSpeechToText CallBack code=" + code + " fileID:" + fileID + " result:" + result);
        }  
        @Override  
        public void OnJoinRoom(int code, String roomName, int memberID) {  
  
        }  

        @Override  
        public void OnMemberVoice(int members[], int count) {  
            Log.i("GCloudVoiceNotify", "OnMemberVoice CallBack count:" + count);
            String output = "OnMemberVoice Callback ";  
            // members holds pairs: index i*2 is a member id and i*2+1 is its status, so a count of
            // 2 reads indexes 0 to 3.
            for (int i = 0; i < count; i++) {  
                int id = members[i * 2];
                int status = members[i * 2 + 1];
                output = output + " memberid:" + id;
                output = output + " state:" + status;
            }  

        }  

        @Override  
        public void OnQuitRoom(int code, String roomName) {  

        }  

        @Override  
        public void OnRecording(char samples[], int length) {  
            Log.i("GCloudVoiceNotify", "OnRecording CallBack  nDataLength:" + length);
        }  

        @Override  
        public void OnRoleChanged(int code, String roomName, int memberID, int role) {  

        }  
        @Override  
        public void OnStatusUpdate(int status, String filePath, int fileSize) 
        {
            Log.i("GCloudVoiceNotify", "OnStatusUpdate CallBack code=" + status + " roomname:" + filePath + " memberID:" + fileSize);
        } 

        @Override
        public void OnStreamSpeechToText(int errorCode, int endflag, String result){
        	Log.i("GCloudVoiceNotify", "OnStreamSpeechToText CallBack  result:" + result);
        }
        
        public final String tag = "GCloudVoiceNotify";  

    }  
}
