/*
 * Collects one contact's vCard properties as VCardEntryConstructor passes them in, keeping only
 * the fields below. It then turns them into the batch of inserts that VCardEntryCommitter applies
 * to the contacts store. Single-valued fields take the last property seen, while TEL and EMAIL
 * accumulate in order, each with a type derived from its TYPE parameters.
 */
package com.welvefen.tcardbackup.importvcard;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One contact read from a vCard: its name, nickname, phones, emails, organisation and web site.
 */
public class VCardEntry {

	private String mFamilyName;
	private String mGivenName;
	private String mMiddleName;
	private String mPrefix;
	private String mSuffix;
	private String mFullName;
	private String mNickName;
	private String mCompany;
	private String mTitle;
	private String mWebsite;
	/**
	 * mPhones and mPhoneTypes, like mEmails and mEmailTypes, are parallel lists: index i of one
	 * belongs to index i of the other, and addProperty always grows both together.
	 */
	private final List<String> mPhones = new ArrayList<String>();
	private final List<Integer> mPhoneTypes = new ArrayList<Integer>();
	private final List<String> mEmails = new ArrayList<String>();
	private final List<Integer> mEmailTypes = new ArrayList<Integer>();

	/**
	 * Takes one property; types are the upper-case TYPE values. Properties that a contact here
	 * does not keep, and empty values, are left out.
	 */
	void addProperty(String name, Set<String> types, List<String> values) {
		String value = part(values, 0);
		// N is taken even when its first part is blank. For example, N:;John;;; sets only
		// mGivenName; the parts are family, given, middle, prefix and suffix, in that order.
		if (name.equals("N")) {
			mFamilyName = value;
			mGivenName = part(values, 1);
			mMiddleName = part(values, 2);
			mPrefix = part(values, 3);
			mSuffix = part(values, 4);
		} else if (value == null) {
			// Every property other than N needs a non-blank first part, so an FN holding only
			// spaces is ignored.
			return;
		} else if (name.equals("FN")) {
			mFullName = value;
		} else if (name.equals("NICKNAME")) {
			mNickName = value;
		} else if (name.equals("TEL")) {
			mPhones.add(value);
			mPhoneTypes.add(phoneType(types));
		} else if (name.equals("EMAIL")) {
			mEmails.add(value);
			mEmailTypes.add(emailType(types));
		} else if (name.equals("ORG")) {
			// Only the first part of ORG, the company, is kept; the parser splits ORG at
			// semicolons, so any department after it is dropped.
			mCompany = value;
		} else if (name.equals("TITLE")) {
			mTitle = value;
		} else if (name.equals("URL")) {
			mWebsite = value;
		}
	}

	private static String part(List<String> values, int index) {
		if (index >= values.size()) {
			return null;
		}
		String value = values.get(index).trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Order settles mixed types: FAX wins over everything, with HOME choosing the home fax and
	 * anything else the work fax; then come CELL, PAGER, WORK and HOME. TYPE=WORK,CELL thus gives
	 * TYPE_MOBILE, and no known type gives TYPE_OTHER.
	 */
	private static int phoneType(Set<String> types) {
		if (types.contains("FAX")) {
			return types.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
		}
		if (types.contains("CELL")) {
			return Phone.TYPE_MOBILE;
		}
		if (types.contains("PAGER")) {
			return Phone.TYPE_PAGER;
		}
		if (types.contains("WORK")) {
			return Phone.TYPE_WORK;
		}
		if (types.contains("HOME")) {
			return Phone.TYPE_HOME;
		}
		return Phone.TYPE_OTHER;
	}

	/**
	 * HOME is checked before WORK, so TYPE=HOME,WORK gives TYPE_HOME.
	 */
	private static int emailType(Set<String> types) {
		if (types.contains("HOME")) {
			return Email.TYPE_HOME;
		}
		if (types.contains("WORK")) {
			return Email.TYPE_WORK;
		}
		if (types.contains("CELL")) {
			return Email.TYPE_MOBILE;
		}
		return Email.TYPE_OTHER;
	}

	/**
	 * FN, or else the parts of N in their written order; null when the vCard names no one.
	 */
	public String getDisplayName() {
		if (mFullName != null) {
			return mFullName;
		}
		StringBuilder builder = new StringBuilder();
		// Parts are joined by single spaces in prefix, given, middle, family, suffix order,
		// skipping nulls: Dr., Jane and Roe give "Dr. Jane Roe".
		for (String part : new String[] { mPrefix, mGivenName, mMiddleName,
				mFamilyName, mSuffix }) {
			if (part != null) {
				builder.append(builder.length() == 0 ? "" : " ").append(part);
			}
		}
		return builder.length() == 0 ? null : builder.toString();
	}

	/**
	 * A raw contact, then its data rows, which point back at it.
	 */
	ArrayList<ContentProviderOperation> constructInsertOperations() {
		ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
		// The raw contact must stay at index 0: every row built by data() back-references that
		// index for its RAW_CONTACT_ID, so reordering would attach the rows to the wrong insert.
		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.build());
		String displayName = getDisplayName();
		// With no FN and no N part there is no structured name row, but the contact still gets its
		// other rows.
		if (displayName != null) {
			operations.add(data(StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, displayName)
					.withValue(StructuredName.FAMILY_NAME, mFamilyName)
					.withValue(StructuredName.GIVEN_NAME, mGivenName)
					.withValue(StructuredName.MIDDLE_NAME, mMiddleName)
					.withValue(StructuredName.PREFIX, mPrefix)
					.withValue(StructuredName.SUFFIX, mSuffix).build());
		}
		if (mNickName != null) {
			operations.add(data(Nickname.CONTENT_ITEM_TYPE)
					.withValue(Nickname.NAME, mNickName).build());
		}
		for (int i = 0; i < mPhones.size(); i++) {
			operations.add(data(Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, mPhones.get(i))
					.withValue(Phone.TYPE, mPhoneTypes.get(i)).build());
		}
		for (int i = 0; i < mEmails.size(); i++) {
			operations.add(data(Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, mEmails.get(i))
					.withValue(Email.TYPE, mEmailTypes.get(i)).build());
		}
		// One Organization row, marked TYPE_WORK, is written when either ORG or TITLE was given;
		// the absent one is written as null.
		if (mCompany != null || mTitle != null) {
			operations.add(data(Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, mCompany)
					.withValue(Organization.TITLE, mTitle)
					.withValue(Organization.TYPE, Organization.TYPE_WORK).build());
		}
		if (mWebsite != null) {
			operations.add(data(Website.CONTENT_ITEM_TYPE)
					.withValue(Website.URL, mWebsite)
					.withValue(Website.TYPE, Website.TYPE_HOMEPAGE).build());
		}
		return operations;
	}

	private static ContentProviderOperation.Builder data(String mimeType) {
		// When the batch runs, withValueBackReference fills RAW_CONTACT_ID with the id from result
		// 0, the raw contact insert.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
