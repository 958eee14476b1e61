/*
 * Holds a contact's text fields, two dates and a photo. These are written to and read from XML
 * under fixed tag names, fed to a digest, and hashed into a version. The four methods list the
 * members in the same order, so a new member must be added to each of them to travel and to count
 * as a change. getShortDescription and toString build the name used in logs and lists.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.Digestible;
import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * A contact as the desktop and the app exchange it. Each member is written under its own name;
 * the photo travels in Base64.
 */
public class Contact extends XmlSerializable implements Digestible {
	public String firstName;
	public String lastName;
	public String fileAs;
	public String companyName;
	public String department;
	public String jobTitle;
	public String nickname;
	public String spouse;
	public String body;
	public String category;
	public String instantMessaging;
	public String email1Address;
	public String email2Address;
	public String homeTelephoneNumber;
	public String mobileTelephoneNumber;
	public String businessTelephoneNumber;
	public String businessFaxNumber;
	public String pagerNumber;
	public String homeWebPage;
	public String businessWebPage;
	public String homeAddressStreet;
	public String homeAddressCity;
	public String homeAddressState;
	public String homeAddressPostalCode;
	public String homeAddressCountry;
	public String businessAddressStreet;
	public String businessAddressCity;
	public String businessAddressState;
	public String businessAddressPostalCode;
	public String businessAddressCountry;
	public String phoneticFirstName;
	public String phoneticLastName;
	public String photoId;
	public SyncDate anniversary;
	public SyncDate birthday;
	/**
	 * Raw image bytes; null means no photo.
	 */
	public byte[] photo;

	/**
	 * Each read uses the tag that serializeWithName writes, so renaming a tag on one side breaks
	 * round trips.
	 */
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		firstName = readString("firstName");
		lastName = readString("lastName");
		fileAs = readString("fileAs");
		companyName = readString("companyName");
		department = readString("department");
		jobTitle = readString("jobTitle");
		nickname = readString("nickname");
		spouse = readString("spouse");
		body = readString("body");
		category = readString("category");
		instantMessaging = readString("instantMessaging");
		email1Address = readString("email1Address");
		email2Address = readString("email2Address");
		homeTelephoneNumber = readString("homeTelephoneNumber");
		mobileTelephoneNumber = readString("mobileTelephoneNumber");
		businessTelephoneNumber = readString("businessTelephoneNumber");
		businessFaxNumber = readString("businessFaxNumber");
		pagerNumber = readString("pagerNumber");
		homeWebPage = readString("homeWebPage");
		businessWebPage = readString("businessWebPage");
		homeAddressStreet = readString("homeAddressStreet");
		homeAddressCity = readString("homeAddressCity");
		homeAddressState = readString("homeAddressState");
		homeAddressPostalCode = readString("homeAddressPostalCode");
		homeAddressCountry = readString("homeAddressCountry");
		businessAddressStreet = readString("businessAddressStreet");
		businessAddressCity = readString("businessAddressCity");
		businessAddressState = readString("businessAddressState");
		businessAddressPostalCode = readString("businessAddressPostalCode");
		businessAddressCountry = readString("businessAddressCountry");
		phoneticFirstName = readString("phoneticFirstName");
		phoneticLastName = readString("phoneticLastName");
		photoId = readString("photoId");
		// Dates come back as SyncDate objects, while serializeWithName writes them with writeDate.
		anniversary = readObject("anniversary");
		birthday = readObject("birthday");
		photo = readBytes("photo");
	}

	/**
	 * Tag names here must match the ones onDeserialized reads.
	 */
	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeString("firstName", firstName);
		writeString("lastName", lastName);
		writeString("fileAs", fileAs);
		writeString("companyName", companyName);
		writeString("department", department);
		writeString("jobTitle", jobTitle);
		writeString("nickname", nickname);
		writeString("spouse", spouse);
		writeString("body", body);
		writeString("category", category);
		writeString("instantMessaging", instantMessaging);
		writeString("email1Address", email1Address);
		writeString("email2Address", email2Address);
		writeString("homeTelephoneNumber", homeTelephoneNumber);
		writeString("mobileTelephoneNumber", mobileTelephoneNumber);
		writeString("businessTelephoneNumber", businessTelephoneNumber);
		writeString("businessFaxNumber", businessFaxNumber);
		writeString("pagerNumber", pagerNumber);
		writeString("homeWebPage", homeWebPage);
		writeString("businessWebPage", businessWebPage);
		writeString("homeAddressStreet", homeAddressStreet);
		writeString("homeAddressCity", homeAddressCity);
		writeString("homeAddressState", homeAddressState);
		writeString("homeAddressPostalCode", homeAddressPostalCode);
		writeString("homeAddressCountry", homeAddressCountry);
		writeString("businessAddressStreet", businessAddressStreet);
		writeString("businessAddressCity", businessAddressCity);
		writeString("businessAddressState", businessAddressState);
		writeString("businessAddressPostalCode", businessAddressPostalCode);
		writeString("businessAddressCountry", businessAddressCountry);
		writeString("phoneticFirstName", phoneticFirstName);
		writeString("phoneticLastName", phoneticLastName);
		writeString("photoId", photoId);
		writeDate("anniversary", anniversary);
		writeDate("birthday", birthday);
		writeBytes("photo", photo);
		closeTag();
	}

	/**
	 * Only a 32-bit hash of the photo enters the digest, not its bytes.
	 */
	public void writeTo(DigestBuilder db) {
		db.writeString(firstName);
		db.writeString(lastName);
		db.writeString(fileAs);
		db.writeString(companyName);
		db.writeString(department);
		db.writeString(jobTitle);
		db.writeString(nickname);
		db.writeString(spouse);
		db.writeString(body);
		db.writeString(category);
		db.writeString(instantMessaging);
		db.writeString(email1Address);
		db.writeString(email2Address);
		db.writeString(homeTelephoneNumber);
		db.writeString(mobileTelephoneNumber);
		db.writeString(businessTelephoneNumber);
		db.writeString(businessFaxNumber);
		db.writeString(pagerNumber);
		db.writeString(homeWebPage);
		db.writeString(businessWebPage);
		db.writeString(homeAddressStreet);
		db.writeString(homeAddressCity);
		db.writeString(homeAddressState);
		db.writeString(homeAddressPostalCode);
		db.writeString(homeAddressCountry);
		db.writeString(businessAddressStreet);
		db.writeString(businessAddressCity);
		db.writeString(businessAddressState);
		db.writeString(businessAddressPostalCode);
		db.writeString(businessAddressCountry);
		db.writeString(phoneticFirstName);
		db.writeString(phoneticLastName);
		db.writeString(photoId);
		db.writeDate(anniversary);
		db.writeDate(birthday);
		// Null gives -1. An empty array gives Arrays.hashCode 1, so an empty photo and no photo
		// still digest differently.
		db.writeInt(photo == null ? -1 : java.util.Arrays.hashCode(photo));
	}

	/**
	 * The version covers the same members as writeTo, with the photo reduced to the same hash.
	 */
	@Override
	public long getVersion() {
		HashBuilder hb = new HashBuilder();
		hb.addString(firstName);
		hb.addString(lastName);
		hb.addString(fileAs);
		hb.addString(companyName);
		hb.addString(department);
		hb.addString(jobTitle);
		hb.addString(nickname);
		hb.addString(spouse);
		hb.addString(body);
		hb.addString(category);
		hb.addString(instantMessaging);
		hb.addString(email1Address);
		hb.addString(email2Address);
		hb.addString(homeTelephoneNumber);
		hb.addString(mobileTelephoneNumber);
		hb.addString(businessTelephoneNumber);
		hb.addString(businessFaxNumber);
		hb.addString(pagerNumber);
		hb.addString(homeWebPage);
		hb.addString(businessWebPage);
		hb.addString(homeAddressStreet);
		hb.addString(homeAddressCity);
		hb.addString(homeAddressState);
		hb.addString(homeAddressPostalCode);
		hb.addString(homeAddressCountry);
		hb.addString(businessAddressStreet);
		hb.addString(businessAddressCity);
		hb.addString(businessAddressState);
		hb.addString(businessAddressPostalCode);
		hb.addString(businessAddressCountry);
		hb.addString(phoneticFirstName);
		hb.addString(phoneticLastName);
		hb.addString(photoId);
		hb.addDate(anniversary);
		hb.addDate(birthday);
		hb.addInt(photo == null ? -1 : java.util.Arrays.hashCode(photo));
		return hb.getHash();
	}

	/**
	 * The name shown for the contact: "first last", else the file-as name, else the company.
	 */
	@Override
	public String getShortDescription() {
		// Example: first "Ada" with a null last name gives "Ada ", trimmed to "Ada". Both null
		// give " ", trimmed to "".
		String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		// An empty fileAs is assigned but leaves the length at 0, so the company is still tried.
		// With all three empty or null the result is "".
		if (name.length() == 0 && fileAs != null)
			name = fileAs;
		if (name.length() == 0 && companyName != null)
			name = companyName;
		return name;
	}

	/**
	 * Uses the short name only, so two contacts with equal names print alike.
	 */
	public String toString() {
		return "Contact = " + getShortDescription();
	}
}
