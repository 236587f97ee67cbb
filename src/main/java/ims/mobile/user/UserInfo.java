/*
 * Holds one user's profile as public strings, each starting as "?" rather than null, so a field
 * never set still prints as text; toString joins them into the single line that the reader logs
 * after loading.
 */
package ims.mobile.user;

public class UserInfo
{
	public String username = "?";
	public String realname = "?";
	public String firstName = "?";
	public String lastName = "?";
	public String mail = "?";
	public String phone = "?";
	public String mobile = "?";
	public String city = "?";
	public String mailCode = "?";
	public String street = "?";
	public String houseNumber = "?";
	public String localNumber = "?"; 
	public String workrange = "?";
	public String nip = "?";
	public String bankaccount = "?";
	public String comments = "?";

	@Override
	public String toString() {
		// Lists the sixteen fields in declaration order; a new field must be added here too or it
		// won't show in that debug line.
		return "UserInfo [username=" + username + ", realname=" + realname
				+ ", firstName=" + firstName + ", lastName=" + lastName
				+ ", mail=" + mail + ", phone=" + phone + ", mobile=" + mobile
				+ ", city=" + city + ", mailCode=" + mailCode + ", street="
				+ street + ", houseNumber=" + houseNumber + ", localNumber="
				+ localNumber + ", workrange=" + workrange + ", nip=" + nip
				+ ", bankaccount=" + bankaccount + ", comments=" + comments
				+ "]";
	}
}
