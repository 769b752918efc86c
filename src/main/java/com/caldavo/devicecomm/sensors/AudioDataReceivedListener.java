/*
 * Callback that receives one block of audio samples as shorts.
 */
package com.caldavo.devicecomm.sensors;

interface AudioDataReceivedListener {
	void onAudioDataReceived(short[] data);
}
