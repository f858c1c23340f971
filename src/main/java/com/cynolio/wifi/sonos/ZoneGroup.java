package com.cynolio.wifi.sonos;

import com.cynolio.wifi.sonos.xml.XMLHelper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of players from the topology's ZoneGroupState: its coordinator and members, each
 * known by its UDN, location and room name. Linked to the remote, its members are the remote's
 * players and the remote hears their changes.
 */
public class ZoneGroup {

	public interface GroupListener {
		void groupFound(ZoneGroup group);

		void groupChanged(ZoneGroup group);

		void groupLost(ZoneGroup group);
	}

	private String id;
	private String coordinatorUdn;
	private List<String> udns = new ArrayList<String>();
	private List<String> locations = new ArrayList<String>();
	private List<String> names = new ArrayList<String>();
	private final List<ZonePlayer> members = new ArrayList<ZonePlayer>();
	private SonosWifiRemote remote;

	/** The groups of a ZoneGroupState document. */
	public static List<ZoneGroup> parse(String xml) {
		final List<ZoneGroup> groups = new ArrayList<ZoneGroup>();
		XMLHelper.parseXML(xml, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if ("ZoneGroup".equals(localName)) {
					ZoneGroup group = new ZoneGroup();
					group.id = attributes.getValue("ID");
					// The topology gives bare IDs; the "uuid:" prefix makes them match
					// ZonePlayer.getUDN(). A missing attribute gives "uuid:null".
					group.coordinatorUdn = "uuid:" + attributes.getValue("Coordinator");
					groups.add(group);
				} else if ("ZoneGroupMember".equals(localName) && !groups.isEmpty() && !"1".equals(attributes.getValue("Invisible"))) {
					ZoneGroup group = groups.get(groups.size() - 1);
					group.udns.add("uuid:" + attributes.getValue("UUID"));
					group.locations.add(attributes.getValue("Location"));
					group.names.add(attributes.getValue("ZoneName"));
				}
			}
		});
		return groups;
	}

	/** Takes the remote's players for the members that it knows, and makes it hear their changes. */
	public synchronized void linkToRemote(SonosWifiRemote remote) {
		this.remote = remote;
		members.clear();
		// A location the remote does not know throws, leaving members shorter than locations until
		// isValid or update links again.
		for (String location : locations) {
			try {
				ZonePlayer player = remote.getPlayer(location);
				player.setChangeListener(remote);
				members.add(player);
			} catch (IllegalArgumentException notYetKnown) {
				// linked again when the player is found
			}
		}
	}

	public synchronized void unlinkRemote() {
		for (ZonePlayer player : members) {
			player.setChangeListener(null);
		}
		remote = null;
	}

	/** True once every member is a known player. */
	public synchronized boolean isValid() {
		// Relinking here picks up players found since the last link.
		if (remote != null && members.size() < locations.size()) {
			linkToRemote(remote);
		}
		return !locations.isEmpty() && members.size() == locations.size();
	}

	public String getId() {
		return id;
	}

	public synchronized void update(ZoneGroup group) {
		coordinatorUdn = group.coordinatorUdn;
		// The other group's lists are taken over, not copied, so that group must not be changed
		// afterward.
		udns = group.udns;
		locations = group.locations;
		names = group.names;
		if (remote != null) {
			linkToRemote(remote);
		}
	}

	/** The same coordinator and members. */
	public boolean isSame(ZoneGroup group) {
		// Compares the members in order; the id is ignored, unlike equals.
		return coordinatorUdn.equals(group.coordinatorUdn) && udns.equals(group.udns);
	}

	public synchronized ZonePlayer getCoordinator() {
		for (ZonePlayer player : members) {
			if (player.getUDN().equals(coordinatorUdn)) {
				return player;
			}
		}
		return null;
	}

	public String getCoordinatorLocation() {
		// Empty when the coordinator is not among the visible members.
		int index = udns.indexOf(coordinatorUdn);
		return index >= 0 ? locations.get(index) : "";
	}

	/** The rooms, the coordinator's first. */
	public String getName() {
		StringBuilder name = new StringBuilder();
		int coordinator = udns.indexOf(coordinatorUdn);
		if (coordinator >= 0) {
			name.append(names.get(coordinator));
		}
		for (int i = 0; i < names.size(); i++) {
			if (i != coordinator) {
				// A coordinator "Kitchen" with "Den" and "Hall" gives "Kitchen + Den + Hall".
				name.append(name.length() > 0 ? " + " : "").append(names.get(i));
			}
		}
		return name.toString();
	}

	/** Muted when every member is. */
	public synchronized boolean isMute() {
		for (ZonePlayer player : members) {
			if (!player.isMute()) {
				return false;
			}
		}
		// A group with no members is not muted.
		return !members.isEmpty();
	}

	/** The members' average volume. */
	public synchronized int getVolume() {
		int sum = 0;
		for (ZonePlayer player : members) {
			sum += player.getVolume();
		}
		// Integer division: volumes 30 and 45 give 37.
		return members.isEmpty() ? 0 : sum / members.size();
	}

	public synchronized List<ZonePlayer> getMembers() {
		return new ArrayList<ZonePlayer>(members);
	}

	public List<String> getRawMembers() {
		return new ArrayList<String>(udns);
	}

	public List<String> getMemberNames() {
		return new ArrayList<String>(names);
	}

	@Override
	public boolean equals(Object other) {
		// Equal by ID alone, so an updated group still matches; two null IDs are equal.
		return other instanceof ZoneGroup && String.valueOf(id).equals(((ZoneGroup) other).id);
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}
}
