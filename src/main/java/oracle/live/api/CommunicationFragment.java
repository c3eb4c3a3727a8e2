package oracle.live.api;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import oracle.live.ui.CallNotifier;
import oracle.live.ui.CommunicationFragmentImpl;
import oracle.live.ui.IndexHolder;
import oracle.live.ui.MediaState;

/**
 * Shared state of the communication feature and a factory for its fragment.
 */


public class CommunicationFragment extends Fragment {

  /**
   * These static objects are shared by all fragments for the whole process, so a change made by
   * one caller is seen by all.
   */
  public static oracle.live.api.SessionHelper sessionHelper = new oracle.live.api.SessionHelper();

  public static DeviceInfo deviceInfo = new DeviceInfo();

  public static LiveConfig liveConfig = new LiveConfig();
  public static MediaState uiHelper = new MediaState();

  public static IndexHolder uiState = new IndexHolder();

  public static CommunicationFragment createFragment(){

     CommunicationFragmentImpl communicationApi = new CommunicationFragmentImpl();
        // Each call replaces the shared static notifier, including for fragments created earlier.
        CommunicationFragmentImpl.callNotifier = new CallNotifier();
        communicationApi.m(new Bundle());

        return communicationApi;
  }

}
