// Stand-in for the host screen-reader app's speech callback (the host is not part of this project).
package com.elvator.phoneapp;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISpeakCallback extends IInterface {

	/**
	 * @param finishType 0 when the utterance was spoken to its end, otherwise it was cut off
	 */
	void onFinished(int utteranceId, int finishType) throws RemoteException;
}
