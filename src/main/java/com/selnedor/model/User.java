/*
 * Parcelable user profile: id, name, nickname, group, avatar path, area, signature and gender.
 * writeToParcel and the private Parcel constructor mirror each other, and CREATOR is how Android
 * rebuilds a User from a Parcel.
 */
package com.selnedor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable{

	/**用户ID*/
	private int user_id;

	public int getUserId() {
		return user_id;
	}

	public void setUserId(int user_id) {
		this.user_id = user_id;
	}
	
	/**用户姓名*/
	private String user_name;

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String user_name) {
		this.user_name = user_name;
	}
	
	/**用户昵称*/
	private String user_nick;

	public String getUserNick() {
		return user_nick;
	}

	public void setUserNick(String user_nick) {
		this.user_nick = user_nick;
	}
	/**组名*/
	private String group_name;

	@SuppressWarnings("unused")
	public void setGroupName(String group_name) {
		this.group_name = group_name;
	}
	
	/**头像路径*/
	private String head_iamge_local_path;

	public String getHeadImageLocalPath() {
		return head_iamge_local_path;
	}

	public void setHeadImageLocalPath(String head_iamge_local_path) {
		this.head_iamge_local_path = head_iamge_local_path;
	}
	
	@SuppressWarnings("unused")
	private String area;
	
	public void setArea(String area) {
		this.area = area;
	}
	@SuppressWarnings("unused")
	private String signature;
	public void setSignature(String signature) {
		this.signature = signature;
	}
	@SuppressWarnings("unused")
	private String gender;
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes one int, then seven strings. The private constructor must read them in exactly
		// this order, or every later field shifts; for example, the name would land in nick.
		dest.writeInt(user_id);
		dest.writeString(user_name);
		dest.writeString(user_nick);
		dest.writeString(group_name);
		dest.writeString(head_iamge_local_path);
		dest.writeString(area);
		dest.writeString(signature);
		dest.writeString(gender);
	}
	/**
	 * Android looks up this public static field by the name CREATOR when unparceling.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {  
        public User createFromParcel(Parcel in) {  
            return new User(in);  
        }  
      
        public User[] newArray(int size) {  
            // Returns an array of nulls of the given length.
            return new User[size];  
        }  
    };  
  
    /**
     * Reads fields in write order; null strings written by writeString come back as null.
     */
    private User(Parcel in) {  
    	user_id = in.readInt();
    	user_name = in.readString();
    	user_nick = in.readString();
    	group_name = in.readString();
    	head_iamge_local_path = in.readString();
    	area = in.readString();
    	signature = in.readString();
    	gender = in.readString();
    }  
    
    /**
     * Public empty constructor for building a user in code; every field starts as 0 or null.
     */
    public User(){}
}
