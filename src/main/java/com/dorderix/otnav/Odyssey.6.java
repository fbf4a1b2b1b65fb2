package com.dorderix.otnav;

import android.app.NativeActivity;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioManager;
import androidx.lifecycle.LifecycleObserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener,
		com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener
{
	byte [] ReadFileInBytes(String sFileName) {
		if(sFileName != null) {
			File f = new File(sFileName);
			byte bBytes [] = new byte[(int)f.length()];
			try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
				 DataInputStream inBin = new DataInputStream(buf)) {
				inBin.readFully(bBytes);
			}
			catch (Exception e) {
				CreateLog (DebugTypes.ERR.getValue(), "Exception: " + e);
			}
			return bBytes;
		}
		else
			return null;
	}

	void WriteFileWithBytes(String sFileName, byte [] bBytes) {
		File f = null;

		if(bBytes != null && !sFileName.isEmpty()) {
			try
			{
				File newFile = new File(sFileName);
				if(!newFile.exists()) {
					if(newFile.createNewFile()) {
						CreateLog(DebugTypes.DBG.getValue(), "File created");
						f = newFile;
					}
				}
				else
					f = newFile;
			}
			catch (Exception e) {
				CreateLog (DebugTypes.ERR.getValue(), "Could not create new file: " + e);
			}

			if(f != null) {
				try (FileOutputStream fos = new FileOutputStream(f);
					 DataOutputStream outBin = new DataOutputStream(fos)) {
					outBin.write(bBytes);
				} catch (Exception e) {
					CreateLog (DebugTypes.ERR.getValue(), "Exception: " + e);
				}
			}
		}
		else if(bBytes == null)
			CreateLog(DebugTypes.WARN.getValue(), "Could not write file because data was null");
		else
			CreateLog(DebugTypes.WARN.getValue(), "Could not write file because filename is empty");
	}

    public String GetMemInfo() {
        String returnValue = "";

        try {
            android.app.ActivityManager actManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);

            if(actManager != null) {
                android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);

                long totalMemory = memInfo.totalMem;
                long usedMemory = totalMemory - memInfo.availMem;
                long freeMemory = totalMemory - usedMemory;

                returnValue = String.format(Locale.ROOT, "Mem used: %.3f MB (%d bytes)\tMem avail: %.3f MB (%d bytes)\tMax Heap: %.3f MB (%d bytes)",
						usedMemory / (1024.0 * 1024.0), usedMemory,
						freeMemory / (1024.0 * 1024.0), freeMemory,
						totalMemory / (1024.0 * 1024.0), totalMemory);
            }
        }
        catch (Exception e) {
            CreateLog (DebugTypes.ERR.getValue(), "Exception when attempting to get memory info: " + e);
        }
        return returnValue;
    }

	public String PostHTTPS(String sTextToPost, String sURLPostTo, String sHeaderKey1, String sHeaderValue1,
							String sHeaderKey2, String sHeaderValue2, String sHeaderKey3, String sHeaderValue3,
							String sContentTextType, String sReturnIsFile, String sFileName, int iTimeoutInMs)
	{
		CreateLog (DebugTypes.INFO.getValue(), "URLPostTo: " + sURLPostTo + ", TimeoutInMs: " + iTimeoutInMs);
		CreateLog (DebugTypes.DBG.getValue(), "Text to Post: " + sTextToPost);
		new File(sFileName);
		HttpURLConnection conn = CreateHTTPRequest("POST", sURLPostTo, sContentTextType);
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		String sReturnData = "";
		int ResponseCode = -1;
		conn.setConnectTimeout(iTimeoutInMs);
		conn.setReadTimeout(iTimeoutInMs);
		try (DataOutputStream outBin = new DataOutputStream(conn.getOutputStream())) {
			outBin.writeBytes(sTextToPost);
			outBin.flush();
			ResponseCode = conn.getResponseCode();
			sReturnData = ResponseCode + "&";
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				if ((sReturnIsFile != null) && (sReturnIsFile.compareToIgnoreCase("TRUE") == 0) && (!sFileName.isEmpty())) {
					sReturnData += "";
					WriteFileWithBytes(sFileName, GetHTTPResponseAsBytes(conn));
				} else {
					sReturnData += GetHTTPResponseAsString(conn);
				}
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "Exception: " + e);
			sReturnData = ResponseCode + "&" + e.getMessage();
		}
		return sReturnData;
	}

	public byte [] PostHTTPSAsBytes(String sTextToPost, String sURLPostTo, String sHeaderKey1, String sHeaderValue1,
									String sHeaderKey2, String sHeaderValue2, String sHeaderKey3, String sHeaderValue3,
									String sContentTextType, int iTimeoutInMs) {
		int ResponseCode = -1;
		CreateLog (DebugTypes.INFO.getValue(), "Text to post: " + sTextToPost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		//Create a new HTTP Request
		HttpURLConnection conn = CreateHTTPRequest("POST", sURLPostTo, sContentTextType);

		//Add all of the headers in
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		try {
			conn.setConnectTimeout(iTimeoutInMs);
			conn.setReadTimeout(iTimeoutInMs);
			DataOutputStream outBin = new DataOutputStream(conn.getOutputStream());

			//Send the PostData
			outBin.writeBytes(sTextToPost);
			outBin.flush();
			outBin.close();
			ResponseCode = conn.getResponseCode();
			out.write((ResponseCode + "&").getBytes());
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				out.write(GetHTTPResponseAsBytes(conn));
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "ResponseCode: " + ResponseCode + ", Exception: " + e);
		}
		return out.toByteArray();
	}
	
	
	public String GetHTTPS(String sURLGetFrom, String sHeaderKey1, String sHeaderValue1, String sHeaderKey2, String sHeaderValue2,
						   String sHeaderKey3, String sHeaderValue3, String sContentTextType, String sReturnIsFile,
						   String sFileName, int iTimeoutInMs) {
		String sReturnData = "";
		int ResponseCode = -1;
		new File(sFileName);

		//Create a new HTTP Request
		HttpURLConnection conn = CreateHTTPRequest("GET", sURLGetFrom, sContentTextType);

		//Add all of the headers in
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		try {
			conn.setConnectTimeout(iTimeoutInMs);
			conn.setReadTimeout(iTimeoutInMs);
			ResponseCode = conn.getResponseCode();
			sReturnData = ResponseCode + "&";
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				if ((sReturnIsFile != null) && (sReturnIsFile.compareToIgnoreCase("TRUE") == 0) && (!sFileName.isEmpty())) {
					sReturnData += "";
					WriteFileWithBytes(sFileName, GetHTTPResponseAsBytes(conn));
				} else {
					sReturnData += GetHTTPResponseAsString(conn);
				}
			}
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "Exception: " + e);
			sReturnData = ResponseCode + "&" + e.getMessage();
		}
		return sReturnData;
	}

    public byte[] GetHTTPSAsBytes(String sURLGetFrom, String sHeaderKey1, String sHeaderValue1, String sHeaderKey2, String sHeaderValue2,
								  String sHeaderKey3, String sHeaderValue3, String sContentTextType, int iTimeoutInMs) {
        int ResponseCode = -1;
        byte[] bBytes = new byte[0];
		CreateLog(DebugTypes.DBG.getValue(), "URL to Get: " + sURLGetFrom);
		//Create a new HTTP Request
		HttpURLConnection conn = CreateHTTPRequest("GET", sURLGetFrom, sContentTextType);

		//Add all of the headers in
		AppendHeader(conn, sHeaderKey1, sHeaderValue1);
		AppendHeader(conn, sHeaderKey2, sHeaderValue2);
		AppendHeader(conn, sHeaderKey3, sHeaderValue3);

		conn.setConnectTimeout(iTimeoutInMs);
		conn.setReadTimeout(iTimeoutInMs);
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ResponseCode = conn.getResponseCode();
			out.write((ResponseCode + "&").getBytes());
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				out.write(GetHTTPResponseAsBytes(conn));
			}
			bBytes = out.toByteArray();
		} catch (Exception e) {
			CreateLog(DebugTypes.ERR.getValue(), "ResponseCode: " + ResponseCode + ", Exception: " + e);
		}
		return bBytes;
	}

	public String GetRequestHTTPSAuthenticationBYOD(String deviceid, String apikey, String url) {

		try {
			/*
			 * Creating a connection for POST call
			 */
			String baseUrl = url + "api_key=" + apikey;
			HttpURLConnection conn = CreateHTTPRequest("POST", baseUrl, "application/json");
			CreateLog(DebugTypes.DBG.getValue(), "Authentication URL is: " + url);
			conn.setRequestProperty("Accept", "application/json");

			/*  POST METHOD: Custom Format */
			String sTextPostToByod = String.format("{ \"method\": \"DEVICE_ID\", \"id\": \"%s\", \"ns\": \"DORDERIX\" }", deviceid);
			/* sending the body with POST method */
			DataOutputStream outBin = new DataOutputStream(conn.getOutputStream());
			outBin.writeBytes(sTextPostToByod);
			outBin.flush();
			outBin.close();
			CreateLog(DebugTypes.DBG.getValue(), "Sending body sText " + sTextPostToByod);
			//************************ Response **************/
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sResponseWSToken = GetHTTPResponseAsString(conn);
				JSONObject testToken = null;
				int tempString = -1;

				if (!sResponseWSToken.isEmpty()) {
					testToken = new JSONObject(sResponseWSToken);
				}

				if (testToken != null) {
					if (testToken.has("ut_device")) {
						JSONObject root = new JSONObject(sResponseWSToken);
						return root.getString("ut_device");
					}
					else
					{
						if (testToken.has("Code"))
						{
							tempString = testToken.getInt("Code");
							CreateLog(DebugTypes.INFO.getValue(), "ErrorCodeTag=" + tempString);
							switch (tempString) {
								case 911:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device not found error message. Unable to get authentication token using the device id");
									return "USER_NOT_FOUND";
								case 912:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device not active error message. Unable to get authentication token using the device id");
									return "DEVICE_NOT_ACTIVE";
								default:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and did not match any supported error messages. Unable to handle.");
									if (testToken.has("Message")) {
										String sMessage = testToken.getString("Message");
										CreateLog(DebugTypes.INFO.getValue(), "Message tag was found: " + sMessage);
									}
									break;
							}
						}
					}
				} else {
					/* failed */
					CreateLog(DebugTypes.ERR.getValue(), "Could not authenticate because JSON root was null");
				}
			} else if (responseCode == 403) {
				CreateLog(DebugTypes.INFO.getValue(), "Received non success response code 403, HTTP FORBIDDEN. Check API input");

			} else {
				CreateLog(DebugTypes.DBG.getValue(), "Response code is: " + responseCode);
				String sResponseWSToken = GetHTTPResponseAsString(conn);
				CreateLog(DebugTypes.INFO.getValue(), "received non success response code, response was: " + sResponseWSToken);
			}
		}
		catch (JSONException e) {
			CreateLog(DebugTypes.ERR.getValue(), "Error parsing data: " + e.getMessage());
		}
		catch (Exception e) {
			CreateCallStackLog("Exception with msg:" + e, e);
		}

		return "";
	}

	public String GetRequestHTTPSActivationBYOD(String deviceId, String activationCode, String apiKey, String authHeader, String packageName, String baseUrl) {

		try {
			/*
			* Creating a connection for POST call
			*/
			String url = baseUrl + "api_key=" + apiKey;
			HttpURLConnection conn = CreateHTTPRequest("POST", url, "application/json");
			CreateLog(DebugTypes.DBG.getValue(), "URL for Device Activation is: " + baseUrl);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", authHeader);

			/*  POST METHOD: Custom Format */
			String sDeviceActivationBody = String.format("{ \"deviceId\": \"%s\", \"appId\": \"%s\", \"activationCode\": \"%s\" }", deviceId, packageName, activationCode);
			/* sending the body with POST method */
			DataOutputStream outBin = new DataOutputStream(conn.getOutputStream());
			outBin.writeBytes(sDeviceActivationBody);
			outBin.flush();
			outBin.close();

			CreateLog(DebugTypes.DBG.getValue(), "Sending activation body sText " + sDeviceActivationBody);
			//************************ Response **************/
			int responseCode = conn.getResponseCode();
			String returnString = "";

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sResponse = GetHTTPResponseAsString(conn);
				JSONObject testRoot = null;
				JSONObject testDevice = null;
				JSONObject testApplication = null;
				int ErrorCodeTag = -1;
				String Message = "";

				if (!sResponse.isEmpty()) {
					testRoot = new JSONObject(sResponse);
					if (testRoot.has("device") && testRoot.has("application")) {	//If we got a valid JSON response, we should have a device and an application parent item
						testDevice = testRoot.getJSONObject("device");
						testApplication = testRoot.getJSONObject("application");

						String deviceStatus = testDevice.getString("deviceStatus");
						String appEnablementStatus = testApplication.getString("appEnablementStatus");
						String appActivationStatus = testApplication.getString("appActivationStatus");
						boolean deviceStatusActive = false;
						boolean appEnablementStatusEnabled = false;
						boolean appActivationStatusActive = false;

						deviceStatusActive = deviceStatus.equalsIgnoreCase("ACTIVE");
						appEnablementStatusEnabled = appEnablementStatus.equalsIgnoreCase("ENABLED");
						appActivationStatusActive = appActivationStatus.equalsIgnoreCase("ACTIVE");

						CreateLog(DebugTypes.INFO.getValue(), "deviceStatus: " + deviceStatus + ", appEnablementStatus=" + appEnablementStatus + ", appActivationStatus=" + appActivationStatus);
						if (deviceStatusActive && appEnablementStatusEnabled && appActivationStatusActive) {
							returnString = testDevice.getString("deviceGuid") + "&ACTIVE";
							CreateLog(DebugTypes.INFO.getValue(), "Device was active, with response " + returnString);
						} else {
							CreateLog(DebugTypes.WARN.getValue(), "Device came back with one or more of the status' not active/enabled, returning response now.");
							returnString = "&DISABLED";
						}
					}
					else
					{
						if (testRoot.has("Code")) {
							ErrorCodeTag = testRoot.getInt("Code");
							CreateLog(DebugTypes.INFO.getValue(), "Error occurred in parsing response, attempting to parse the message string to see if error reported matches. " + "ErrorCodeTag=" + ErrorCodeTag);
							switch (ErrorCodeTag) {
								case 911:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device not found error message.");
									returnString = "&USER_NOT_FOUND";
									break;
								case 401:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the API call failed error code.");
									returnString = "&OTHER";
									break;
								case 921:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the Device already active error message.");
									returnString = "&DEVICE_ALREADY_ACTIVE";
									break;
								case 922:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and matched the activation code was invalid error message.");
									returnString = "&INVALID_ACTIVATION_CODE";
									break;
								default:
									CreateLog(DebugTypes.INFO.getValue(), "Code tag was found, and did not match any supported error messages. Returning an other error found string, unable to handle.");
									if (testRoot.has("Message")) {
										Message = testRoot.getString("Message");
										CreateLog(DebugTypes.INFO.getValue(), "Message tag was found: " + Message);
									}
									returnString = "&OTHER";
									break;
							}
						} else {
							CreateLog(DebugTypes.ERR.getValue(), "Unable to get the Code tag in the JSON response. Returning an other error found string, unable to handle");
							returnString = "&OTHER";
						}
					}
				} else {
					CreateLog(DebugTypes.ERR.getValue(), "JSON response was empty! Returning an other error found string, unable to handle");
					returnString = "&OTHER";
				}
			} else {
				CreateLog(DebugTypes.ERR.getValue(), "Response code was not a success, unable to get response from Activation API, returning empty string");
				returnString = "";
			}
			CreateLog(DebugTypes.DBG.getValue(), "Response code was: " + responseCode);
			return returnString;
		}
		catch (JSONException e) {
	        CreateLog(DebugTypes.ERR.getValue(), "Exception caught: " + "Error parsing data " + e);
	        return "&OTHER";
	    }
	    catch (Exception e) {
	        CreateCallStackLog("Generic Exception caught with msg:" + e, e);
	        return "";
	    }

	}
}
