// Stand-in for outside code: the cluster membership document sent to target servers.
package com.talrero.optimize.common.system;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * The clustered logical servers of an environment with their hosts, and the TSA URL, as an XML
 * document.
 */
public class MembershipRegistry {

	private String id;
	private String name;
	private String timestamp;
	private String description;
	private String tsaUrl;
	private final List<Member> members = new ArrayList<>();

	public void setID(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTsaUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	public void addMember(Member member) {
		members.add(member);
	}

	public List<Member> getMembers() {
		return members;
	}

	/**
	 * {@code <MembershipRegistry><ID/><Name/><Timestamp/><Description/><TsaUrl/><Members><Member>
	 * <ID/><Name/><Description/><Host/></Member>...</Members></MembershipRegistry>} in UTF-8.
	 */
	public byte[] toXML() throws XMLStreamException {
		XmlDocument xml = new XmlDocument("MembershipRegistry");
		xml.field("ID", id);
		xml.field("Name", name);
		xml.field("Timestamp", timestamp);
		xml.field("Description", description);
		xml.field("TsaUrl", tsaUrl);
		xml.start("Members");
		for (Member member : members) {
			xml.start("Member");
			xml.field("ID", member.id);
			xml.field("Name", member.name);
			xml.field("Description", member.description);
			xml.field("Host", member.host);
			xml.end();
		}
		xml.end();
		return xml.finish();
	}

	public class Member {

		private String id;
		private String name;
		private String description;
		private String host;

		public void setID(String id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setHost(String host) {
			this.host = host;
		}
	}
}
