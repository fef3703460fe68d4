/*
 * Stock item record covering material, order and store data, passed between components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the same thirty-one fields in the
 * same order, with sum as the only int. CREATOR rebuilds items through that constructor. equals
 * matches on goodId first and falls back to categoryId, and hashCode returns a constant so it
 * stays consistent with that. sum starts at 1.
 */
package com.talvifen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvifen.util.AppUtils;

public class StoreGoodInfor implements Parcelable{
	private static final long serialVersionUID = 1L;
	private String goodId;//物料id
	private String goodNo;//物料编码
	private String goodName;//物料名称
	private String place;//存放地址
	private String standard;//规格
	private String goodNumber;//物料条码
	/**
	 * Boxed Integer defaulting to 1. It must be non-null when the item is parcelled, because
	 * writeToParcel unboxes it into writeInt.
	 */
	private Integer sum = 1;//数量
	private String categoryId;//物料类型编码
	private String categoryName;//物料类型
	private String unit;//单位
	private String comments;//备注
	private String projectId;//项目Id
	private String projectName;//项目名称
	private String oddNumber;//单号
	private String oddStatus;//单号状态
	private String submitTime;//提交时间
	private String orderId;//工单Id
	private String otherGoods; //其他备件
	private String goodsInfor;//发货信息
	/***************************************** 备品库数据 ******************************************/
	private String parentId;
	/**
	 * endIndex and hasNext have no accessors, so they only arrive through the parcel; size has a
	 * setter but no getter.
	 */
	private String endIndex;
	private String hasNext;
	private String version;
	private String taskId;
	private String userId;
	private String size;
	private String behavior;
	private String price;
	private String storeId;//仓库Id
	private String storeName;//仓库名称
	private String srgId;//唯一Id
	// Stock on hand, set by OrderDetailActivity from the changeGoodsOrderTI reply; not parcelled.
	private String availNumber;

	public String getAvailNumber() {
		return availNumber;
	}

	public void setAvailNumber(String availNumber) {
		this.availNumber = availNumber;
	}
	
	/**
	 * Leaves sum at 1 and every other field null.
	 */
	public StoreGoodInfor() {
		super();
	}
	
	/**
	 * Reads in writeToParcel's exact order, with sum between projectId and projectName in both;
	 * availNumber is not read, so an unparcelled item has it null.
	 */
	public StoreGoodInfor(Parcel parcel) {
		goodId = parcel.readString();
		goodNo = parcel.readString();
		goodName = parcel.readString();
		place = parcel.readString();
		standard = parcel.readString();
		goodNumber = parcel.readString();
		unit = parcel.readString();
		comments = parcel.readString();
		categoryId = parcel.readString();
		categoryName = parcel.readString();
		projectId = parcel.readString();
		// readInt yields an int that is boxed into sum, so an unparcelled item never has a null
		// sum.
		sum = parcel.readInt();
		projectName = parcel.readString();
		oddNumber = parcel.readString();
		oddStatus = parcel.readString();
		submitTime = parcel.readString();
		orderId = parcel.readString();
		otherGoods = parcel.readString();
		goodsInfor = parcel.readString();
		parentId = parcel.readString();
		endIndex = parcel.readString();
		hasNext = parcel.readString();
		version = parcel.readString();
		taskId = parcel.readString();
		userId = parcel.readString();
		size = parcel.readString();
		behavior = parcel.readString();
		price = parcel.readString();
		storeId = parcel.readString();
		storeName = parcel.readString();
		srgId = parcel.readString();
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getSrgId() {
		return srgId;
	}

	public void setSrgId(String srgId) {
		this.srgId = srgId;
	}

	/**
	 * goodId decides when both sides have one. Otherwise categoryId decides when both sides have
	 * one. Otherwise the result is false, unless an item is compared with itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof StoreGoodInfor) {
			StoreGoodInfor g = (StoreGoodInfor) o;
			// Example: goodId "g1" with categoryId "c1", against an item with no goodId and
			// categoryId "c1", is true via categoryId. Against goodId "g2" with categoryId "c1" it
			// is false, because goodId decides.
			if(AppUtils.isEmpty(goodId) || AppUtils.isEmpty(g.getGoodId())){
				if(AppUtils.isEmpty(categoryId) || AppUtils.isEmpty(g.getCategoryId())){
					return false;
				}
				// categoryId is non-empty on this side here, so equals is never called on null.
				return categoryId.equals(g.getCategoryId());
			}
			// Both goodIds are non-empty here, so categoryId is ignored even when the two differ.
			return goodId.equals(g.getGoodId());
		}
		else{
			return false;
		}
	}

	/**
	 * equals may match on goodId or on categoryId, so no field-based hash stays consistent with
	 * it; a constant keeps equal items in the same bucket.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getGoodId() {
		return goodId;
	}
	public void setGoodId(String goodId) {
		this.goodId = goodId;
	}
	public String getGoodName() {
		return goodName;
	}
	public void setGoodName(String goodName) {
		this.goodName = goodName;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getStandard() {
		return standard;
	}
	public void setStandard(String standard) {
		this.standard = standard;
	}
	public String getGoodNumber() {
		return goodNumber;
	}
	public void setGoodNumber(String goodNumber) {
		this.goodNumber = goodNumber;
	}
	/**
	 * Returns null only after setSum(null); the default value and any unparcelled value are
	 * non-null.
	 */
	public Integer getSum() {
		return sum;
	}
	public void setSum(Integer sum) {
		this.sum = sum;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getGoodNo() {
		return goodNo;
	}
	public void setGoodNo(String goodNo) {
		this.goodNo = goodNo;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getOddNumber() {
		return oddNumber;
	}
	public void setOddNumber(String oddNumber) {
		this.oddNumber = oddNumber;
	}
	public String getOddStatus() {
		return oddStatus;
	}
	public void setOddStatus(String oddStatus) {
		this.oddStatus = oddStatus;
	}
	public String getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public String getOtherGoods() {
		return otherGoods;
	}

	public void setOtherGoods(String otherGoods) {
		this.otherGoods = otherGoods;
	}

	public String getGoodsInfor() {
		return goodsInfor;
	}

	public void setGoodsInfor(String goodsInfor) {
		this.goodsInfor = goodsInfor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The sequence here is the wire format. Any field added or moved must also change the Parcel
	 * constructor at the same position, or every later field is read into the wrong slot.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(goodId);
		parcel.writeString(goodNo);
		parcel.writeString(goodName);
		parcel.writeString(place);
		parcel.writeString(standard);
		parcel.writeString(goodNumber);
		parcel.writeString(unit);
		parcel.writeString(comments);
		parcel.writeString(categoryId);
		parcel.writeString(categoryName);
		parcel.writeString(projectId);
		// This is the only int in the stream; reading it as a string, or the reverse, would
		// misalign everything after it.
		parcel.writeInt(sum);
		parcel.writeString(projectName);
		parcel.writeString(oddNumber);
		parcel.writeString(oddStatus);
		parcel.writeString(submitTime);
		parcel.writeString(orderId);
		parcel.writeString(otherGoods);
		parcel.writeString(goodsInfor);
		parcel.writeString(parentId);
		parcel.writeString(endIndex);
		parcel.writeString(hasNext);
		parcel.writeString(version);
		parcel.writeString(taskId);
		parcel.writeString(userId);
		parcel.writeString(size);
		parcel.writeString(behavior);
		parcel.writeString(price);
		parcel.writeString(storeId);
		parcel.writeString(storeName);
		parcel.writeString(srgId);
	}
	
	/**
	 * Android finds this static field by name when unparcelling, and createFromParcel goes through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<StoreGoodInfor> CREATOR = new Parcelable.Creator() {
		@Override
		public StoreGoodInfor[] newArray(int size) {
			return createStoreGoodInforArray(size);
		}
	
		@Override
		public StoreGoodInfor createFromParcel(Parcel parcel) {
			return createStoreGoodInfor(parcel);
		}
	
		public StoreGoodInfor createStoreGoodInfor(Parcel parcel) {
			return new StoreGoodInfor(parcel);
		}
	
		public StoreGoodInfor[] createStoreGoodInforArray(int size) {
			// Returns an array of the requested size with every slot null.
			return new StoreGoodInfor[size];
		}
	};
}
