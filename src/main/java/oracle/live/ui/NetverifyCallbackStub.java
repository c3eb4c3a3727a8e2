/*
 * Implements the imported initiate callback; the constructor ignores its presenter argument.
 */
package oracle.live.ui;

import com.jumio.nv.NetverifyInitiateCallback;

class NetverifyCallbackStub implements NetverifyInitiateCallback {
    NetverifyCallbackStub(IdVerificationPresenter aIdPresenter) {
    }
}
