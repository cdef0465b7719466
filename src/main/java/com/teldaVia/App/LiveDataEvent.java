package com.teldaVia.App;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.getcapacitor.JSObject;

/**
 * ViewModel of MutableLiveData channels reached through MyApplication; sendH5StatusEvent carries
 * media-command payloads from native code to MainActivity, which forwards them to the web layer.
 */
public class LiveDataEvent extends ViewModel{
    protected MutableLiveData<DramaBean> changeDramaEvent = new MutableLiveData<>();
    protected MutableLiveData<Boolean> playOrPauseEvent = new MutableLiveData<>();
    protected MutableLiveData<TimeBean> updateTimeEvent = new MutableLiveData<>();
    protected MutableLiveData<JSObject> sendH5StatusEvent = new MutableLiveData<>();
    protected MutableLiveData<String> addOrMinus15s = new MutableLiveData<>();
}
