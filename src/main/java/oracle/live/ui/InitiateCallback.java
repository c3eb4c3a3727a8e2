/*
 * Netverify initiate callback type, created from a fragment that it does not store.
 */
package oracle.live.ui;

import com.jumio.nv.NetverifyInitiateCallback;

class InitiateCallback implements NetverifyInitiateCallback {
    InitiateCallback( NetverifyFragment fragment ) {
    }
}
