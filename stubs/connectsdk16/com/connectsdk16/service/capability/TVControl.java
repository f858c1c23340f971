/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.core.ChannelInfo;
import com.connectsdk16.core.ProgramInfo;
import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceSubscription;

import java.util.List;

public interface TVControl extends CapabilityMethods {
	interface ChannelListener extends ResponseListener<ChannelInfo> {
	}

	interface ChannelListListener extends ResponseListener<List<ChannelInfo>> {
	}

	interface ProgramInfoListener extends ResponseListener<ProgramInfo> {
	}

	interface State3DModeListener extends ResponseListener<Boolean> {
	}

	void channelUp(ResponseListener<Object> listener);

	void channelDown(ResponseListener<Object> listener);

	void setChannel(ChannelInfo channel, ResponseListener<Object> listener);

	void getCurrentChannel(ChannelListener listener);

	ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener);

	void getChannelList(ChannelListListener listener);

	void getProgramInfo(ProgramInfoListener listener);

	void get3DEnabled(State3DModeListener listener);

	void set3DEnabled(boolean enabled, ResponseListener<Object> listener);
}
