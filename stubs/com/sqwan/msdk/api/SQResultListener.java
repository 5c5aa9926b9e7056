// Stand-in for the 37 SDK's result listener, not the SDK: the two answers that MainActivity takes.
package com.sqwan.msdk.api;

import android.os.Bundle;

public interface SQResultListener {
    void onSuccess(Bundle bundle);

    void onFailture(int code, String message);
}
