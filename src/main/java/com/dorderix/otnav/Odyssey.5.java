package com.dorderix.otnav;

import android.app.NativeActivity;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import androidx.lifecycle.LifecycleObserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Odyssey extends NativeActivity implements LocationListener,  GpsStatus.NmeaListener, GpsStatus.Listener, com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener
{
	private SoundPool appSoundPool = null;
	private AudioManager am;
	private int amStreamMusicMaxVol = 0;
	
	void PlaySound(String sPath)
	{
		CreateLog(DebugTypes.INFO.getValue(), "PlaySound: sPath: " + sPath);
		if(sPath != null && !sPath.isEmpty())
		{
			if(appSoundPool == null)
			{
				SoundPool.Builder poolBuilder = new SoundPool.Builder();
				poolBuilder.setMaxStreams(5);
				appSoundPool = poolBuilder.build();
				appSoundPool.setOnLoadCompleteListener((pool, sampleId, status) ->
				{
					pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
				});				
			}
			if(am != null)
			{
				int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				String isVolumeEnabledOnMute = GetValueFromConfigStore("User", "Volume", "IsVolumeEnabledOnMute", "FALSE");
				if(volume == 0 && (isVolumeEnabledOnMute.equalsIgnoreCase("TRUE") || isVolumeEnabledOnMute.equalsIgnoreCase("1")))
				{
					amStreamMusicMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					CreateLog(DebugTypes.DBG.getValue(), "PlaySound: Setting stream volume to be " + (amStreamMusicMaxVol / 2) );
					am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol / 2, 0);
				}
			}
			if(appSoundPool != null) appSoundPool.load(sPath,1);
		}
	}
	int GetVolume()
	{
		if(am == null)	am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	int GetMaxVolume()
	{
		if(am == null)	am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	void SetVolume(int vol)
	{
		if(am == null)	am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		CreateLog(DebugTypes.INFO.getValue(), "SetVolume: Setting stream volume to be " + vol);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && keyCode==4)
		{
			BackgroundApp();
			return true;
		}		 
		 else
		 {
			 return super.onKeyDown(keyCode, event);
		 }	 
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		 if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
				 event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))
		 {
			VolumeChange();
		 }
		 else
		 {
		
			 String characters = event.getCharacters();
			if (characters != null) 
				OnCharacters(characters);

		 }	 
		 return super.dispatchKeyEvent(event);
	}
	int GetUnicodeChar(int deviceId, int keyCode, int metaState)
	{
		KeyCharacterMap kmap = KeyCharacterMap.load(deviceId);
		return kmap.get(keyCode,metaState);
	}
	public String DownloadFileFromInternet(String reqHeader, String srcURL, String path, int connectTimeout, int readTimeout)
	{
		return GETHTTPsDownloadFile(reqHeader, srcURL, path, true, connectTimeout, readTimeout);
	}
	private String DownloadAPKFromInternet(String reqHeader, String srcURL, String destPath)
	{
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? 
				GETHTTPsDownloadFile(reqHeader, srcURL, destPath, false, 0, 0) : DownloadFileFromServer(reqHeader,destPath,srcURL);
	}
	private String DownloadFileFromServer(String reqHeader, String destPath, String srcURL)
	{
		CreateLog(DebugTypes.INFO.getValue(), "attempting to download file from: " + srcURL);
		if( destPath.isEmpty() || srcURL.isEmpty() )
		{
			return "The parameters are not valid";
		}

		HttpURLConnection urlConnection = CreateHTTPRequest("GET", srcURL, reqHeader);
		try(InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			FileOutputStream fout = new FileOutputStream(destPath))
		{
			byte data[] = new byte[1024];
			int count;
			while((count = in.read(data, 0, 1024)) != -1)
			{
				fout.write(data, 0, count);
			}
			return "";
		}
		catch(IOException e)
		{
			String strErr = "Exception:" + e;
			CreateCallStackLog("Callstack for exception when downloading file from server: " + e, e);
			return strErr;
		}
		finally
		{
			urlConnection.disconnect();
		}
		
	}
	private String GETHTTPsDownloadFile(String reqHeader, String srcURL, String destPath, boolean addCacheHdr, 
			int connectionTimeout, int readTimeout)
	{
		CreateLog(DebugTypes.INFO.getValue(), "attempting to download file from: " + srcURL);
		String strErr = "";
		File deleteFileIfFailedOperation = new File(destPath);
		try
		{
			try
			{
				HttpURLConnection urlConnection = CreateHTTPRequest("GET", srcURL, reqHeader);
				urlConnection.setRequestProperty("Pragma", "no-cache");
				if(addCacheHdr) 
					urlConnection.setRequestProperty("If-Modified-Since", "Sat, 1 Jan 2000 00:00:00 GMT");
				urlConnection.setConnectTimeout(connectionTimeout);
				urlConnection.setReadTimeout(readTimeout);
				int responseCode = urlConnection.getResponseCode();
				CreateLog(DebugTypes.DBG.getValue(), "Response code: " + responseCode + " and connection timeout:" + 
						connectionTimeout + " and read timeout:" + readTimeout);
				if(responseCode != HttpURLConnection.HTTP_OK)
				{
					strErr = "Invalid response code:" + responseCode ;
				}
				else
				{
					int contentLength = urlConnection.getContentLength();
					CreateLog(DebugTypes.DBG.getValue(), "Downloading to: " + destPath + " with Content-Length:" + contentLength);
					byte[] bytes = GetHTTPResponseAsBytes(urlConnection);
					WriteFileWithBytes(destPath, bytes);
				}
			}
			catch(Exception e)
			{
				strErr = "Caugth exception when downloading file as string:" + e;
				CreateCallStackLog(strErr, e);
			}
		}
		finally
		{
			// A failed download must not leave a partial file behind
			if( !strErr.isEmpty() )
			{
				try
				{
					CreateLog(DebugTypes.ERR.getValue(), "Attempting to delete file we failed to download (if it exists): " + deleteFileIfFailedOperation.getAbsolutePath());
					if ( deleteFileIfFailedOperation.exists()) 
					{
						if ( !deleteFileIfFailedOperation.delete() )
						{
							CreateLog(DebugTypes.ERR.getValue(), "Failed to delete file: " + deleteFileIfFailedOperation.getAbsolutePath());
						}
					}
				}
				catch( Exception e )
				{
					CreateCallStackLog("Caught Exception when deleting failed download with msg:" + e, e);
				}
			}
		}
		return strErr;
	}
	private static final String twoHyphens = "--";
	private static final String boundary =  "AaB03x";
	private static final String lineEnd = "\r\n";

	public String PostHTTPsUploadFile(String urlStr, HTTPHeader[] headers, HTTPParameter[] parameters, boolean dbgEnabled, String dbgFolder,
			String dbgUniqueId)
	{
		HttpURLConnection connection = CreateHTTPRequest("POST", urlStr, "multipart/form-data; boundary=" + boundary);
		AppendHeaders(connection, headers);
		byte[] bytes;
		String responseStr = "";
		if( connection != null )
		{
			try( ByteArrayOutputStream bRequestOutput = new ByteArrayOutputStream();
			 DataOutputStream requestOutput = new DataOutputStream(bRequestOutput);
			 DataOutputStream output = new DataOutputStream( connection.getOutputStream() ))
			{
				AppendParams(requestOutput, parameters);
				CloseMultFormField(requestOutput);

				if( dbgEnabled )
				{
					bytes = bRequestOutput.toByteArray();
					WriteFileWithBytes(dbgFolder + "/" + dbgUniqueId + "_Request.bin", bytes);
					requestOutput.flush();
				}

				output.write( bRequestOutput.toByteArray() );
				output.flush();

				int responseCode = connection.getResponseCode();
				responseStr = responseCode + "&" + GetHTTPResponseAsString(connection);

				if(dbgEnabled)
				{
					WriteFileWithBytes(dbgFolder + "/" + dbgUniqueId + "_Response.txt", responseStr.getBytes());
				}
			}
			catch (Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(), "Exception: " + e );
			}

		}
		CreateLog(DebugTypes.DBG.getValue(), "Response from uploading file: " + responseStr);
		return responseStr;
	}
	
	private HttpURLConnection CreateHTTPRequest(String requestMethod, String urlStr, String header)
	{
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(requestMethod);
			connection.setRequestProperty("Content-Type", header);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(requestMethod.equalsIgnoreCase("POST"));
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(),"Exception:" + e);
		}
		return connection;
	}
	
	private void AppendHeaders(HttpURLConnection connection, HTTPHeader[] headers)
	{
		if( headers != null )
		{
			for( HTTPHeader header : headers )
			{
				 AppendHeader(connection, header);
			}
		}
	}
	
	private void AppendHeader(HttpURLConnection connection, HTTPHeader header )
	{
		if( connection != null && header != null )
		{
			connection.setRequestProperty(header.Name, header.Value );
		}
	}

	private void AppendHeader(HttpURLConnection connection, String sKey, String sValue )
	{
		if( connection != null && sKey != null && sValue != null && !sKey.isEmpty())
		{
			connection.setRequestProperty(sKey, sValue );
		}
	}
	private void AppendParams(DataOutputStream output, HTTPParameter[] parameters)
	{
		if( parameters != null )
		{
			for( HTTPParameter param : parameters )
			{
				AppendParam(output, param);
			}
		}
	}
	
	private void AppendParam(DataOutputStream output, HTTPParameter param)
	{
		if ( output != null && param != null )
		{	
			if(param.IsFileContent)
				AppendMultFormBinFile(output, param.Name, param.Value, param.FileContentType);
			else
				AppendMultFormField(output, param.Name, param.Value);
		}
	}
	private void AppendMultFormField(DataOutputStream output, String field, String value)
	{
		if( output != null && !field.isEmpty() )
		{
			try 
			{
				output.writeBytes(twoHyphens + boundary + lineEnd);
				output.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"" + lineEnd);
				output.writeBytes(lineEnd);
				output.writeBytes(value);
				output.writeBytes(lineEnd);
		    } 
			catch (Exception e) 
			{
				CreateLog(DebugTypes.ERR.getValue(),"IOException: " + e);
			}
		}
	}
	
	private void AppendMultFormBinFile(DataOutputStream output, String field, String path, String fileContentType)
	{
		byte []bytes = ReadFileInBytes(path);
		if( output != null && bytes != null)
		{
			try 
			{
				File pathFile = new File(path);
				String fileName = pathFile.getName();
				output.writeBytes(twoHyphens + boundary + lineEnd);
				output.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"" + lineEnd);
				if(!fileContentType.isEmpty())
					output.writeBytes("Content-Type: " + fileContentType + lineEnd);
				output.writeBytes(lineEnd);
				output.write(bytes);
				output.writeBytes(lineEnd);
		    } 
			catch (Exception e) 
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
	}
	private void CloseMultFormField(DataOutputStream output)
	{
		if( output != null )
		{
			try 
			{
				output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		    } 
			catch (Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
	}
	private String GetHTTPResponseAsString(HttpURLConnection connection)
	{
		String response = "";
		if ( connection != null )
		{
			try 
			{
				response = GetHTTPResponseAsString(new InputStreamReader(connection.getInputStream()));
			}
			catch(Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
		return response;
	}
	
	private String GetHTTPResponseAsString(InputStreamReader inputStreamReader)
	{
		StringBuilder sb = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
		{
			String line;
			while ((line = bufferedReader.readLine()) != null) 
			{
				sb.append(line);
				sb.append('\n');
			}
		}
		catch (Exception e) 
		{
			CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
		}
		return sb.toString();
	}

	private byte[] GetHTTPResponseAsBytes(HttpURLConnection connection)
	{
		byte []responseBytes = null;
		if ( connection != null )
		{
			try (ByteArrayOutputStream bResponseOutput = new ByteArrayOutputStream())
			{
				InputStream inputStream = connection.getInputStream();
				try (DataOutputStream responseOutput = new DataOutputStream(bResponseOutput))
				{
					byte responseData[] = new byte[100];
					int count;
					while ((count = inputStream.read(responseData)) != -1) 
					{
						responseOutput.write(responseData, 0, count);
					}
					responseBytes = bResponseOutput.toByteArray();
				}
				finally
				{
					if (inputStream != null ) 
					{
						inputStream.close();
					}
				}
			}
			catch(Exception e)
			{
				CreateLog(DebugTypes.ERR.getValue(),"Exception: " + e);
			}
		}
		return responseBytes;
	}
}
