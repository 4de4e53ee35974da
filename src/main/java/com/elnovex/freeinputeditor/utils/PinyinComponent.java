/*
 * Wraps a bound pinyin decoder service behind one lazily created instance for the whole process.
 * initializeContext binds to the service in another package, and the connection callback stores
 * the binder's interface in decoderService. The candidate and reset methods use that interface
 * only once it is set; before then they return null or do nothing. uninitializeContext undoes the
 * bind and drops the interface, so candidates stop until the next bind completes.
 */
package com.elnovex.freeinputeditor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elnovex.softkeyboard.IPinyinDecoderService;

import java.util.List;

public class PinyinComponent {
	private static PinyinComponent instance = null;
	private Context context;
	private boolean bound;
	/**
	 * Upper bound applied to every count the service reports, before asking it for that many
	 * entries.
	 */
	public static final int MAX_CANDIDATE_NUM = 64;

	private static boolean serviceEnabled = true;

	public static void create() {
		if (instance != null)
			return;
		instance = new PinyinComponent();
	}

	public static PinyinComponent getInstance() {
		if (null == instance)
			create();
		return instance;
	}

	public void initializeContext(Context context) {
        try {
            // The application context is kept so the binding is not tied to whichever component
            // passed its own context.
            this.context = context.getApplicationContext();
            if(serviceEnabled){
                Intent intent = new Intent("com.elnovex.softkeyboard.Pinyin_Decoder_Service");
                intent.setComponent(new ComponentName("com.elnovex.softkeyboard", "com.elnovex.softkeyboard.PinyinDecoderService"));
                // bound records whether bindService accepted the request, and uninitializeContext
                // checks it before unbinding.
                bound = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                Log.d("TAG", "Pinyin Component success to start pinyin service");
            }else{
                uninitializeContext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void uninitializeContext() {
        try {
            // Unbinds whenever a bind was made, even before its binder has arrived. Clearing the
            // flag afterwards makes repeated calls no-ops.
            if (bound) {
                context.unbindService(connection);
                bound = false;
                decoderService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Runs on the main thread once the bind completes; until then decoderService stays
			// null and lookups return null.
			decoderService = IPinyinDecoderService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName name) {
			;
		}
	};

	private IPinyinDecoderService decoderService;

	public void resetPinyinService() {
		if (decoderService == null)
			return;
		try {
			decoderService.imResetSearch();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public List<String> getCandidatesFromPinYin(String pinYin) {
		List<String> candidates = null;
		try {
			if (pinYin == null) {
				return null;
			}
			int length = pinYin.length();
			if (length <= 0) {
				return null;
			}
			// Each char is narrowed to its low 8 bits, which leaves ASCII pinyin letters
			// unchanged.
			byte[] pybuf = new byte[length];
			for (int i = 0; i < length; i++) {
				pybuf[i] = (byte) pinYin.charAt(i);
			}

			IPinyinDecoderService ps = decoderService;
			// The service is bound asynchronously and may not be connected yet.
			if (ps == null) {
				return null;
			}
			int num = ps.imSearch(pybuf, length);
            // A search that reports 120 matches fetches only the first 64.
            num = num > MAX_CANDIDATE_NUM ? MAX_CANDIDATE_NUM : num;
			candidates = ps.imGetChoiceList(0, num, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return candidates;
	}

    public List<String> getCandidatesFromPredict(String lastChoice){
        try{
            // A null or empty choice, a missing connection or a disabled service all yield null
            // instead of a list.
            if(decoderService != null && lastChoice != null && lastChoice.length() > 0 && serviceEnabled){
				int num = decoderService.imGetPredictsNum(lastChoice);
                num = num > MAX_CANDIDATE_NUM ? MAX_CANDIDATE_NUM : num;
                return decoderService.imGetPredictList(0, num);
            }else{
                return null;
            }
        }catch(RemoteException e){
            e.printStackTrace();
            return null;
        }
    }
}
