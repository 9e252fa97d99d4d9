/*
 * Parcelable pair of a BoxId token and a name, both starting with empty values.
 */
package smartlink.appliance;

import android.os.Parcel;
import android.os.Parcelable;

import app.sytalin.BoxId;

/**
 * トークンと名前を保持する
 *
 */
public class TokenHolder implements Parcelable {
	protected BoxId token;
	protected String name;

	public TokenHolder() {
		this.token = new BoxId("");
		this.name = "";
	}

	public void setToken(String token){
		// Changes the value inside the existing BoxId instead of replacing it, so any holder of
		// that same BoxId sees the new value.
		this.token.setValue(token);
	}

	public void setName(String name){
		this.name = name;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// Writes the token's value, then the name; the private Parcel constructor reads the same
		// order and wraps the value in a new BoxId.
		dest.writeString(token.getValue());
		dest.writeString(name);
	}

	private TokenHolder(Parcel in) {
		this.token = new BoxId(in.readString());
		this.name = in.readString();
	}

	public static final Parcelable.Creator<TokenHolder> CREATOR = new Parcelable.Creator<TokenHolder>() {
		public TokenHolder createFromParcel(Parcel in) {
			return new TokenHolder(in);
		}

		public TokenHolder[] newArray(int size) {
			return new TokenHolder[size];
		}
	};
}
