/*
 * Writes a WifiRemote as one flat JSON object, field by field, through the Jackson generator,
 * taking each value from the remote's getters. WifiRemote's class-level annotation sends its
 * serialization here.
 */
package com.cynolio.wifi;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class WifiRemoteSerializer extends JsonSerializer<WifiRemote> {
	@Override
	public void serialize(WifiRemote value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeStringField("id", value.getId());
		jgen.writeStringField("ipAddress", value.getIpAddress());
		jgen.writeStringField("macAddress", value.getMacAddress());
		jgen.writeStringField("name", value.getName());
		jgen.writeStringField("password", value.getPassword());
		jgen.writeStringField("pathName", value.getPathName());
		jgen.writeNumberField("port", value.getPort());
		jgen.writeNumberField("sortPosition", value.getSortPosition());
		jgen.writeNumberField("status", value.getStatus());
		jgen.writeStringField("username", value.getUsername());
		// Stores the runtime subclass's canonical name under "@class" so the JSON records which
		// concrete remote it came from. remoteTypeNiceFormat and the transient queue and context
		// are not written.
		jgen.writeStringField("@class", value.getClass().getCanonicalName());
		jgen.writeStringField("extraData", value.getExtraData());

		jgen.writeEndObject();
	}
}
