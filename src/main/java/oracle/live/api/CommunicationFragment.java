package oracle.live.api;

import android.os.Bundle;

import app.live.view.LiveFragment;

import oracle.live.ui.LiveNotifier;
import oracle.live.ui.CommunicationFragmentImpl;

/**
 * Shared state of the communication feature and a factory for its fragment.
 */


public class CommunicationFragment extends LiveFragment {

  /**
   * These static objects are shared by all fragments for the whole process, so a change made by
   * one caller is seen by all.
   *
   * They are LiveFragment's statics, inherited: CommunicationFragment.liveConfig and
   * CommunicationFragment.deviceInfo, which the host fills, are the very fields the library reads
   * as LiveFragment.liveConfig and LiveFragment.deviceInfo. The session settings, the call's
   * capabilities and the video quality are LiveFragment.sessionConfig, uiOptions and uiEvents.
   */

  public static CommunicationFragment createFragment(){

     CommunicationFragmentImpl communicationApi = new CommunicationFragmentImpl();
        // Each call replaces the shared static notifier, including for fragments created earlier.
        CommunicationFragmentImpl.callNotifier = new LiveNotifier();
        communicationApi.setArguments(new Bundle());

        return communicationApi;
  }

}
