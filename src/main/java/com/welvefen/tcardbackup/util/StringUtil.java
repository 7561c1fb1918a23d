/*
 * Reads contact records from a "linkman.tbl" entry inside a zip backup, decodes their fixed-offset
 * UTF-16LE fields into maps, and writes such a map into the Android contacts provider as one
 * batch. getLinkMan yields maps whose keys (Name, NickName, Tel, Phone, Email, Company, URL and
 * others) pushIntoContent reads back, with Tel, Phone, Email and Postcode held as two-element
 * String arrays. The rest are stateless string helpers, and the public path constants are fixed
 * once when the class loads.
 */
package com.welvefen.tcardbackup.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.welvefen.tcardbackup.importvcard.Lists;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods.
 */
public class StringUtil {

	static final String tag = "StringUtil";


	/**
	 * CRLF and HT are used by fold to end each line and to indent the continuation lines.
	 */
	private static final String CRLF = "\r\n";

	private static final String HT = "\t";

	private static Account mAccount;

	private static Handler mHandler;

	/**
	 * The backup locations are built from the external storage root when the class loads;
	 * getLinkMan takes its zip path as an argument instead.
	 */
	public final static String contactsAddress = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/ct_backup/contacts.vcf";

	public final static String linkmanAddress = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/ct_backup/linkman.zip";

	public static boolean isExist() {
		// Only a read-write mount counts; a read-only mount or removed card returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Decodes the UTF-16LE text up to the first double zero byte.
	 */
	private static String split(String value) {
		// Returns the UTF-16LE text before the first pair of zero bytes. For "ab" then padding (61
		// 00 62 00 00 00), the scan stops at byte 3 with j = 3. The byte before it is not zero, so
		// j becomes 4 and both characters decode.
		byte[] bytes = null;
		try {
			bytes = value.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		int j = 0;
		int i;
		for (i = 0; i < bytes.length; i++) {
			if ((bytes[i] == 0)
					&& (bytes[(i + 1 >= bytes.length ? bytes.length - 1
							: i + 1)] == 0))
				break;
			j++;
		}
		// When the scan ran off the end without finding a pair, i equals the length and the last
		// byte is checked, which keeps the whole array.
		if (bytes[(i - 1 < 0 ? 0 : i - 1)] != 0)
			j++;
		String str=null;
		try {
			// An odd count is rounded down to whole UTF-16 units, e.g. U+0100 stored as 00 01 then
			// padding gives j = 3, decoded as 2 bytes.
			str = new String(bytes, 0, j % 2 == 0 ? j : j - 1, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	
	}

	/**
	 * Returns one map per 3596-byte record in the entry; on an I/O or parsing failure it prints
	 * the error and returns the records decoded so far, possibly none.
	 */
	public static ArrayList<HashMap<String, Object>> getLinkMan(String inFilePath) {
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		ZipFile zipFile = null;
		InputStream is = null;
		try {
			// If the zip cannot be opened, is stays null and the read below throws, which the
			// outer catch turns into an empty result.
			zipFile = new ZipFile(inFilePath);
			if (zipFile != null) {
				ZipEntry linkmanEntry = zipFile.getEntry("linkman.tbl");
				is = zipFile.getInputStream(linkmanEntry);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		long byteCount=0;
		try {
			final BufferedInputStream countStream = new BufferedInputStream(is);

			// This pass only counts the entry's bytes. It leaves the stream at its end, so the
			// entry is opened again below before the records are read.
			while (countStream.read() != -1) {
				byteCount++;
			}
			if (zipFile != null) {
				ZipEntry linkmanEntry = zipFile.getEntry("linkman.tbl");
				is = zipFile.getInputStream(linkmanEntry);
			}
			final BufferedInputStream bis = new BufferedInputStream(is);
			// Each record is 3596 bytes long
			long recordCount ;
			// A trailing partial record counts as a full one, e.g. 7200 bytes gives 2 full records
			// plus 1 partial, so 3.
			if(byteCount%3596 == 0){
				recordCount = byteCount/3596;
			}else{
				recordCount = byteCount/3596+1;
			}
			for(int t=0;t<recordCount;t++){
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int ii = 0; ii < 3596; ii++) {
				// Past the end of the stream read returns -1, and write keeps its low byte, so a
				// short final record is padded with 0xFF bytes.
				int in = bis.read();
				baos.write(in);
			}
			byte[] record = baos.toByteArray();

			if (record != null) {
				try {
					// Offsets and lengths are bytes within one record; Name spans bytes 4 to 65,
					// up to 31 UTF-16 units before padding.
					String Name = new String(record, 4, 62, "UTF-16LE");

					String NickName = new String(record, 66, 42, "UTF-16LE");

					String Tel = new String(record, 144, 64, "UTF-16LE");

					String Tel2 = new String(record, 210, 64, "UTF-16LE");

					String phone1 = new String(record, 276, 66, "UTF-16LE");

					String phone2 = new String(record, 342, 66, "UTF-16LE");

					String Email1 = new String(record, 860, 130, "UTF-16LE");

					String Email2 = new String(record, 990, 137, "UTF-16LE");

					String Organization = new String(record, 1128, 98, "UTF-16LE");

					// Title shares offset 1128 with Organization but reads only the first 42
					// bytes. The whole Organization is the value stored under "Company".
					String Title = new String(record, 1128, 42, "UTF-16LE");
					
					String URL = new String(record, 1268, 258, "UTF-16LE");

					String OfficeCountry = new String(record, 1526, 34,
							"UTF-16LE");

					String Country = new String(record, 1744, 34, "UTF-16LE");

					String OfficeProvince = new String(record, 1560, 34,
							"UTF-16LE");

					String Province = new String(record, 1778, 34, "UTF-16LE");

					String OfficeCity = new String(record, 1594, 34, "UTF-16LE");

					String City = new String(record, 1812, 34, "UTF-16LE");

					String OfficePostcode = new String(record, 1726, 18,
							"UTF-16LE");

					String OfficePostcode2 = new String(record, 1944, 18,
							"UTF-16LE");

					String OfficeStreet = new String(record, 1628, 98, "UTF-16LE");

					String Street = new String(record, 1846, 98, "UTF-16LE");

					HashMap<String, Object> contact;
					contact = new HashMap<String, Object>();
					// split drops the zero padding that fills each fixed-size field, so an unused
					// field becomes an empty string.
					contact.put("Name", split(Name));
					Name = split(Name);
					Log.d("Name", Name);
					contact.put("NickName", split(NickName));
					// Either element may be empty; pushIntoContent skips empty entries, so one
					// stored number yields one phone row.
					String[] tel = { split(Tel), split(Tel2) };
					contact.put("Tel", tel);
					
					String[] phone = {split(phone1),split(phone2)};
					contact.put("Phone", phone);
					
					String[] email = { split(Email1), split(Email2) };
					
					contact.put("Email", email);
					// Company and Organization hold the same decoded field; pushIntoContent reads
					// only Company.
					contact.put("Company", split(Organization));
					contact.put("URL", split(URL));
					contact.put("Organization", split(Organization));
					// The Country, Province and City keys take the office fields at offsets 1526,
					// 1560 and 1594.
					contact.put("Country", split(OfficeCountry));
					contact.put("Province", split(OfficeProvince));
					contact.put("City", split(OfficeCity));
					String[] post = { split(OfficePostcode),
							split(OfficePostcode2) };
					contact.put("Postcode", post);
					contacts.add(contact);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the zip file closes its entry streams too.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return contacts;
	}

	private StringUtil() {

	}

	/**
	 * Each character of sep is a separator on its own. Adjacent separators give empty elements,
	 * and a trailing one gives a trailing empty string, e.g. "a," gives ["a", ""].
	 */
	public static String[] split(String s, String sep) {
		Vector<Integer> sepList = new Vector<Integer>(10);

		int len = s.length();
		int i;
		// Test for each char in s and record its position
		// if it is a match.
		for (i = 0; i < len; i++) {
			if (sep.indexOf(s.charAt(i)) != -1) {
				sepList.addElement(i);
			}
		}

		// Copy each element into the return array
		int size = sepList.size();
		// The result always has one more element than the number of separators found, so a string
		// with none returns itself alone.
		String[] elements = new String[size + 1];
		if (size == 0) {
			elements[0] = s;
		} else {
			int idxStart = 0;
			int idxEnd = sepList.elementAt(0);
			elements[0] = s.substring(idxStart, idxEnd);
			for (i = 1; i < size; i++) {
				idxStart = sepList.elementAt(i - 1) + 1;
				idxEnd = sepList.elementAt(i);
				elements[i] = s.substring(idxStart, idxEnd);
			}
			// After the loop i equals size, so this fills the last slot with the text after the
			// final separator.
			idxStart = sepList.elementAt(i - 1) + 1;
			elements[i] = idxStart < s.length() ? s.substring(idxStart) : "";
		}
		return elements;
	}

	/**
	 * Joins a string array using the input delimiter.
	 * 
	 * @param list
	 *            The original array.
	 * @param sep
	 *            The delimiter.
	 * @return The string separated by the delimiter.
	 */
	public static String join(String[] list, String sep) {
		// The array must have at least one element because list[0] seeds the buffer.
		StringBuffer buffer = new StringBuffer(list[0]);
		int len = list.length;
		for (int i = 1; i < len; i++) {
			buffer.append(sep).append(list[i]);
		}
		return buffer.toString();
	}

	/**
	 * Converts the input collection of Strings to a string array.
	 * 
	 * @param stringVec
	 *            The string collection.
	 * @return The string array.
	 */
	public static String[] getStringArray(Vector<String> stringVec) {
		String[] stringArray = null;
		// A null vector gives a null array rather than an empty one.
		if (stringVec != null) {
			stringArray = new String[stringVec.size()];
			for (int i = 0; i < stringVec.size(); i++) {
				stringArray[i] = stringVec.elementAt(i);
			}
		}
		return stringArray;
	}

	/**
	 * Returns the position just after the first line feed character, or -1
	 * if there is none.
	 * 
	 * @param s
	 *            The input string.
	 * @return The position after the line break.
	 */
	public static int findEmptyLine(String s) {
		int ret = 0;
		do {
			// The search starts at index 0, so for "ab\r\ncd" the line feed at index 3 makes the
			// result 4.
			ret = s.indexOf("\n", ret);
			if (ret != -1) {
				while (s.charAt(ret) == '\r') {
					ret++;
				}
				if (s.charAt(ret) == '\n') {
					ret++;
					break;
				}
			} else {
				break;
			}
		} while (true);
		return ret;
	}

	/**
	 * Eliminates blanks.
	 * 
	 * @param content
	 *            The original string.
	 * @return The result after eliminating blanks.
	 */
	public static String removeBlanks(String content) {
		if (content != null) {
			StringBuffer buff = new StringBuffer();
			buff.append(content);
			// Walking backwards keeps deletions from shifting characters not yet visited; only the
			// space character U+0020 is removed, not tabs.
			for (int i = buff.length() - 1; i >= 0; i--) {
				if (' ' == buff.charAt(i)) {
					buff.deleteCharAt(i);
				}
			}
			return buff.toString();
		} else {
			return null;
		}
	}

	public static String removeBackslashes(String content) {
		if (content != null) {
			StringBuffer buff = new StringBuffer();
			buff.append(content);
			// Runs backwards for the same reason as removeBlanks, removing every backslash.
			for (int i = buff.length() - 1; i >= 0; i--) {
				if ('\\' == buff.charAt(i)) {
					buff.deleteCharAt(i);
				}
			}
			return buff.toString();
		} else {
			return null;
		}
	}

	/**
	 * Fold the input string.
	 * 
	 * @param recipients
	 *            The original string.
	 * @return The string after folding.
	 */
	public static String fold(String recipients) {
		// Each address after the first starts a new tab-indented line, e.g. "a,b" becomes "a,"
		// CRLF, then tab "b" CRLF.
		String[] list = split(recipients, ",");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.length; i++) {
			String address = list[i] + ((i != list.length - 1) ? ",": "");
			buffer.append((i == 0) ? address + CRLF : HT + address + CRLF);
		}
		return buffer.toString();
	}

	/**
	 * Compares two strings with their lower case values.
	 * 
	 * @param string1
	 * @param string2
	 * @return Whether the two strings are identical.
	 */
	public static boolean equalsIgnoreCase(String string1, String string2) {
		// Two nulls compare equal; one null does not. Otherwise both sides are lowercased with the
		// default locale.
		if (string1 == null && string2 == null) {
			return true;
		} else if (string1 == null || string2 == null) {
			return false;
		} else {
			return string1.toLowerCase().equals(string2.toLowerCase());
		}
	}

	/**
	 * Converts a string to boolean value.
	 * 
	 * @param string
	 * @return BOOLEAN value.
	 */
	public static boolean getBooleanValue(String string) {
		// Only "true" in any letter case gives true; every other string gives false.
		if (string == null || string.equals("")) {
			return false;
		} else {
			return equalsIgnoreCase(string, "true");
		}
	}

	/**
	 * Removes specific characters at the head and tail.
	 * 
	 * @param c
	 *            specific characters.
	 * @return The result string.
	 */
	public static String trim(String s, char c) {
		// The string must not be empty, because charAt(0) is read first. For trim("xxaxx", 'x')
		// first becomes 2 and last 2, giving "a"; a string made only of c gives "".
		int first = 0;
		int last = s.length() - 1;
		do {
			if (s.charAt(first) == c) {
				first++;
				if (first > last) {
					return "";
				}
			} else {
				break;
			}
		} while (true);
		do {
			if (s.charAt(last) == c) {
				last--;
				if (last < first) {
					return "";
				}
			} else {
				break;
			}
		} while (true);
		return s.substring(first, last + 1);
	}

	/**
	 * Whether the input string is null or empty.
	 * 
	 * @param str
	 * @return Whether the input string is null or blank.
	 */
	public static boolean isNullOrEmpty(String str) {
		if (str == null) {
			return true;
		} else {
			// trim removes all leading and trailing characters up to U+0020, so a whitespace-only
			// string counts as empty.
			return str.trim().equals("");
		}
	}

	/**
	 * Whether the string is ASCII.
	 * 
	 * @param str
	 * @return Whether the string is ASCII.
	 */
	public static boolean isASCII(String str) {
		// A null string counts as ASCII, and so does an empty one.
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c < 0 || c > 127) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Builds one operation list per contact. The first inserts the raw contact, and every later
	 * data row uses a back reference to index 0 as its raw_contact_id, so all rows attach to that
	 * new contact.
	 */
	public static void pushIntoContent(Context context,
			HashMap<String, Object> contact) {
		try {
			ArrayList<ContentProviderOperation> operationList = Lists
				    .newArrayList();
			
			// This row is added even when every field is empty, so an empty map still creates a
			// raw contact.
			operationList.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI).withValue("dirty", "1")
					.build());
			
			// The value is cast to String, so Name must be absent or a String.
			if (!TextUtils.isEmpty((String) contact.get("Name"))) {
				Log.e("StringUtil", "Name"+contact.get("Name").toString());
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference("raw_contact_id", 0)
								.withValue("mimetype",
										StructuredName.CONTENT_ITEM_TYPE)
								.withValue(StructuredName.DISPLAY_NAME,
										(String) contact.get("Name")).build());
			}
			if (!TextUtils.isEmpty((String) contact.get("NickName"))) {
				Log.e("StringUtil", "NickName"+contact.get("NickName").toString());
				// data2 is set twice; the later value replaces the earlier one, so the stored
				// nickname type is TYPE_OTHER_NAME, and the name goes to data1 through the
				// DISPLAY_NAME column.
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference("raw_contact_id", 0)
								.withValue("mimetype",
										ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
								.withValue("data2",
										ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT)
								.withValue(StructuredName.DISPLAY_NAME,
										contact.get("NickName"))
								.withValue(
										"data2",
										ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME)
								.build());
			}
			// Tel numbers are stored as mobile numbers and Phone numbers as work numbers; each
			// non-empty element adds its own row.
			if (contact.get("Tel") != null) {
				
				for( String tel : (String[])contact.get("Tel")){
					if (TextUtils.isEmpty(tel)) {
						continue;
					}
				
					Log.e("StringUtil", "tel"+contact.get("tel"));
					operationList
							.add(ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference("raw_contact_id", 0)
									.withValue("mimetype",
											Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER,
											tel)
									.withValue(
											Phone.TYPE,
											Phone.TYPE_MOBILE).build());
				}
			}
			
			
			
			if (contact.get("Phone") != null) {
				for( String phone : (String[])contact.get("Phone")){
					if (TextUtils.isEmpty(phone)) {
						continue;
					}
					Log.e("StringUtil", "phone"+contact.get("phone"));
					operationList
							.add(ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference("raw_contact_id", 0)
									.withValue("mimetype",
											Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER,phone )
									.withValue(
											Phone.TYPE,
											Phone.TYPE_WORK).build());
				}
			}
			
			
			
			// Each non-empty address becomes a separate work email row.
			if (contact.get("Email") != null) {
				for( String email : (String[])contact.get("Email")){
					if (TextUtils.isEmpty(email)) {
						continue;
					}
					Log.e("StringUtil", "email"+contact.get("email"));
					 ContentProviderOperation mOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
					        .withValueBackReference("raw_contact_id",0) 
					        .withValue("mimetype",Email.CONTENT_ITEM_TYPE) 
					        .withValue(Email.ADDRESS, email) 
					        .withValue(Email.TYPE, Email.TYPE_WORK) 
					        .build();
					operationList.add(mOperation);
				}
			}
			// Only Company is read here; the Organization key is ignored.
			if (!TextUtils.isEmpty((String) contact.get("Company"))) {
				Log.e("StringUtil", "Company"+contact.get("Company").toString());
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference("raw_contact_id", 0)
								.withValue("mimetype",
										Organization.CONTENT_ITEM_TYPE)
								.withValue(Organization.TYPE,
										Organization.TYPE_WORK)
								.withValue(Organization.COMPANY,
										(String) contact.get("Company")).build());
			}
			
			// The URL is stored as a homepage website row.
			if (!TextUtils.isEmpty((String) contact.get("URL"))) {
				Log.e("StringUtil", "URL"+contact.get("URL").toString());
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference("raw_contact_id", 0)
								.withValue("mimetype",
										Website.CONTENT_ITEM_TYPE)
								.withValue(Website.TYPE,
										Website.TYPE_HOMEPAGE)
								.withValue(Website.URL,
										contact.get("URL").toString()).build());
			}

			// All rows are applied in a single batch call; a RemoteException or
			// OperationApplicationException is only printed, so the caller gets no sign of
			// failure.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

	}
	
}
