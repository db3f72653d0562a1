/** Stand-in for the GCloud voice SDK's notification interface: results delivered from GCloudVoiceEngine.Poll(). */
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnApplyMessageKey(int code);
    void OnDownloadFile(int code, String filePath, String fileID);
    void OnUploadFile(int code, String filePath, String fileID);
    void OnPlayRecordedFile(int code, String filePath);
    void OnSpeechToText(int code, String fileID, String result);
    void OnJoinRoom(int code, String roomName, int memberID);
    void OnMemberVoice(int[] members, int count);
    void OnQuitRoom(int code, String roomName);
    void OnRecording(char[] samples, int length);
    void OnRoleChanged(int code, String roomName, int memberID, int role);
    void OnStatusUpdate(int status, String roomName, int memberID);
    void OnStreamSpeechToText(int errorCode, int endFlag, String result);
}
