package com.talvifen.util;

import android.os.Bundle;
import android.util.Log;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.AreaInfo;
import com.talvifen.model.BrandInfo;
import com.talvifen.model.LevelPage;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.ModelPage;
import com.talvifen.model.PatrolLocation;
import com.talvifen.model.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns server XML replies into model objects, each method walking the event stream once. The list
 * parsers close their stream, while parseIntTag, parsePunchCard and the later list parsers leave
 * it open.
 */
public class XmlParseTool {

	public ArrayList<LevelPage> getDeviceLevels(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		ArrayList<LevelPage> levels = null;
		LevelPage level = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					levels = new ArrayList<LevelPage>();
				} else if ("deviceLevel".equals(xmlTag)) {
					level = new LevelPage();
				} else {
					// nextText requires a text-only element and leaves the parser on its END_TAG.
					// The following next() then moves past it without visiting its content again.
					String str = xmlParser.nextText();
					// Each value goes into the current level object, so value tags must follow a
					// deviceLevel start tag. A list start tag must also come first, or the add
					// below has no list.
					if ("levelId".equals(xmlTag)) {
						level.setLevelId(str);
					} else if ("levelCode".equals(xmlTag)) {
						level.setLevelCode(str);
					} else if ("levelName".equals(xmlTag)) {
						level.setLevelName(str);
					} else if ("parentId".equals(xmlTag)) {
						level.setLevelParentId(str);
					} else if ("version".equals(xmlTag)) {
						level.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						// "20" gives 20. Empty or non-numeric text throws NumberFormatException,
						// which is unchecked and leaves the method.
						level.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						// Only the exact text "Y" counts as true. "y", "yes" and "true" all give
						// false.
						level.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						level.setTotalCount(Integer.valueOf(str));
					} else if ("sysId".equals(xmlTag)) {
						level.setSysId(str);
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("deviceLevel".equals(xmlParser.getName())) {
					if (level != null) {
						levels.add(level);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		// The stream is closed only after a complete parse. If an exception is thrown, closing is
		// left to the caller.
		xmlInputStream.close();
		// This is null when the reply had no list tag.
		return levels;
	}

	public ArrayList<BrandInfo> getDeviceTypes(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		ArrayList<BrandInfo> types = null;
		BrandInfo type = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					types = new ArrayList<BrandInfo>();
				} else if ("deviceType".equals(xmlTag)) {
					type = new BrandInfo();
				} else {
					// Each value goes into the current BrandInfo, so value tags must follow a
					// deviceType start tag. The typeId tag fills the brand id.
					String str = xmlParser.nextText();
					if ("typeId".equals(xmlTag)) {
						type.setBrandId(str);
					} else if ("brandName".equals(xmlTag)) {
						type.setBrandName(str);
					}else if ("levelId".equals(xmlTag)) {
						type.setLevelId(str);
						Log.i("falcon log", str);
					} else if ("version".equals(xmlTag)) {
						type.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						type.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						type.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						type.setTotalCount(Integer.valueOf(str));
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				// An entry is added only when its own closing tag is reached. A document cut off
				// mid-entry ends the loop without adding that entry.
				if ("deviceType".equals(xmlParser.getName())) {
					if (type != null) {
						types.add(type);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		xmlInputStream.close();
		return types;
	}

	public ArrayList<ModelPage> getDeviceNorms(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		ArrayList<ModelPage> norms = null;
		ModelPage norm = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					norms = new ArrayList<ModelPage>();
				} else if ("deviceNorm".equals(xmlTag)) {
					norm = new ModelPage();
				} else {
					String str = xmlParser.nextText();
					if ("modelId".equals(xmlTag)) {
						norm.setModelId(str);
					} else if ("modelName".equals(xmlTag)) {
						norm.setModelName(str);
					}else if ("typeId".equals(xmlTag)) {
						// The typeId tag links this model to its BrandInfo through the brand id.
						norm.setBrandId(str);
					} else if ("version".equals(xmlTag)) {
						norm.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						norm.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						norm.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						norm.setTotalCount(Integer.valueOf(str));
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("deviceNorm".equals(xmlParser.getName())) {
					if (norm != null) {
						norms.add(norm);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		xmlInputStream.close();
		return norms;
	}

	public ArrayList<AreaInfo> getAreas(InputStream xmlInputStream) throws IOException, XmlPullParserException{
		ArrayList<AreaInfo> areas = null;
		AreaInfo area = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					areas = new ArrayList<AreaInfo>();
				} else if ("area".equals(xmlTag)) {
					// Each area element starts a new object. Value tags after its end tag would
					// still update that same object.
					area = new AreaInfo();
				} else {
					String str = xmlParser.nextText();
					if ("areaId".equals(xmlTag)) {
						area.setAreaId(str);
					} else if ("areaName".equals(xmlTag)) {
						area.setAreaName(str);
					}else if ("areaCode".equals(xmlTag)) {
						area.setAreaCode(str);
					} else if ("version".equals(xmlTag)) {
						area.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						area.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						area.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						area.setTotalCount(Integer.valueOf(str));
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("area".equals(xmlParser.getName())) {
					if (area != null) {
						areas.add(area);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		xmlInputStream.close();
		return areas;
	}
	
	public int parseFlagValue(InputStream xmlInputStream) {
		return parseIntTag(xmlInputStream, "flag");
	}

	// Returns the integer value of the last matching tag, or 0 if none was read.
	public int parseIntTag(InputStream xmlInputStream, String tag) {
		int value = 0;
		try {
			XmlPullParser xmlParser = createParser(xmlInputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals(tag)) {
						// A later match overwrites an earlier one. Text that is not an integer
						// ends parsing, and the value from the previous match, or 0, is kept.
						value = Integer.valueOf(xmlParser.nextText());
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception ex) {
			// Every failure is absorbed here, so callers cannot tell a missing tag from a
			// malformed reply. Both yield whatever value was read before it.
			Log.e("XMLParseTool", ex.getMessage());
			ex.printStackTrace();
		}
		return value;
	}

	public Bundle parsePunchCard(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		// Bundle keys equal the tag names. A tag that never appears leaves no key, and a repeated
		// tag keeps its last text.
		Bundle bundle = new Bundle();
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				// The userPunchCard element only wraps the values, so it is skipped without
				// reading text.
				if (!xmlTag.equals("userPunchCard")) {
					if ("flag".equals(xmlTag)) {
						bundle.putString("flag", xmlParser.nextText());
					} else if ("checkTime".equals(xmlTag)) {
						bundle.putString("checkTime", xmlParser.nextText());
					} else if ("buildLocation".equals(xmlTag)) {
						bundle.putString("buildLocation", xmlParser.nextText());
					} else if ("projectId".equals(xmlTag)) {
						bundle.putString("projectId", xmlParser.nextText());
					} else if ("projectName".equals(xmlTag)) {
						bundle.putString("projectName", xmlParser.nextText());
					} else if ("signInId".equals(xmlTag)) {
						bundle.putString("signInId", xmlParser.nextText());
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		return bundle;
	}

	public ArrayList<ProjectInfo> getAuthorizedProjects(InputStream inputStream) throws Exception{
		ArrayList<ProjectInfo> result = null;
		try{
			ProjectInfo info = null;
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// tag is handled. A readable reply with no entries therefore yields an empty
					// list, not null.
					result = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("authProjects".equals(tag)) {
						info = new ProjectInfo();
					} else {
						// container tags carry no value
						if ("list".equals(tag)) {
						} else if ("result".endsWith(tag)) {
						} else if ("resultDesc".equals(tag)) {
							String resultDesc = xmlParser.nextText();
							AppUtils.writeLog("\ngetAuthorizedProjects:\t"+resultDesc+"\n");
							// A resultDesc element means the server reported an error. Its text is
							// thrown as a plain Exception, which the catches below do not handle,
							// so it reaches the caller instead of becoming a null result.
							throw new Exception(resultDesc);
						} else {
							String str = xmlParser.nextText();
							// Tag names are matched case-sensitively. For example, "projectid" is
							// all lower case here, while getCheckPoints expects "projectId".
							if ("projectid".equals(tag)) {
								info.setProjectId(str);
							} else if ("version".equals(tag)) {
								info.setVersion(str);
							} else if ("operateBehavior".equals(tag)) {
								info.setOperateBehavior(str);
							} else if ("areaId".equals(tag)) {
								info.setAreaId(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("authProjects".equals(xmlParser.getName())) {
						// Resetting info after each entry means a value tag outside any
						// authProjects element cannot overwrite an entry already added.
						result.add(info);
						info = null;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		}
		return result;
	}
	
	public ArrayList<LocationInfo> getBuildings(InputStream inputStream) throws Exception{
		ArrayList<LocationInfo> result = null;
		try{
			LocationInfo info = null;
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					// Each buildinglist element becomes one LocationInfo. The id tags are lower
					// case ("areaid", "unitid"), while the name tags use camel case.
					if ("buildinglist".equals(tag)) {
						info = new LocationInfo();
					} else {
						// container tags carry no value
						if ("list".equals(tag)) {
						} else if ("result".endsWith(tag)) {
						} else if ("resultDesc".equals(tag)) {
							String resultDesc = xmlParser.nextText();
							AppUtils.writeLog("\ngetAuthorizedProjects:\t"+resultDesc+"\n");
							throw new Exception(resultDesc);
						} else {
							String str = xmlParser.nextText();
							if ("areaid".equals(tag)) {
								info.setAreaId(str);
							} else if ("areaName".equals(tag)) {
								info.setAreaName(str);
							} else if ("projectid".equals(tag)) {
								info.setProjectId(str);
							} else if ("projectName".equals(tag)) {
								info.setProjectName(str);
							} else if ("compoundid".equals(tag)) {
								info.setCompoundId(str);
							} else if ("compoundName".equals(tag)) {
								info.setCompoundName(str);
							} else if ("streetid".equals(tag)) {
								info.setStreetId(str);
							} else if ("streetName".equals(tag)) {
								info.setStreetName(str);
							} else if ("blockid".equals(tag)) {
								info.setBlockId(str);
							} else if ("blockName".equals(tag)) {
								info.setBlockName(str);
							} else if ("unitid".equals(tag)) {
								info.setUnitId(str);
							} else if ("unitName".equals(tag)) {
								info.setUnitName(str);
							} else if ("floorid".equals(tag)) {
								info.setFloorId(str);
							} else if ("floorName".equals(tag)) {
								info.setFloorName(str);
							} else if ("roomid".equals(tag)) {
								info.setRoomId(str);
							} else if ("roomName".equals(tag)) {
								info.setRoomName(str);
							} else if ("version".equals(tag)) {
								info.setMaxVersion(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("buildinglist".equals(xmlParser.getName())) {
						result.add(info);
						info = null;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		}
		return result;
	}
	
	public ArrayList<PatrolLocation> getCheckPoints(InputStream inputStream) throws Exception{
		ArrayList<PatrolLocation> result = null;
		try{
			PatrolLocation infor = null;
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("checkPoints".equals(tag)) {
						infor = new PatrolLocation();
					} else {
						// container tags carry no value
						if ("list".equals(tag)) {
						} else if ("result".endsWith(tag)) {
						} else if ("resultDesc".equals(tag)) {
							String resultDesc = xmlParser.nextText();
							AppUtils.writeLog("\ngetAuthorizedProjects:\t"+resultDesc+"\n");
							throw new Exception(resultDesc);
						} else {
							String str = xmlParser.nextText();
							if ("locationId".equals(tag)) {
								infor.setLocationId(str);
							} else if ("locationName".equals(tag)) {
								infor.setLocationName(str);
							} else if ("buildingId".equals(tag)) {
								infor.setBuildingId(str);
							} else if ("projectId".equals(tag)) {
								infor.setProjectId(str);
							} else if ("relateType".equals(tag)) {
								// parseInt throws NumberFormatException on empty or non-numeric
								// text. That exception is not caught below, so it leaves this
								// method rather than producing a null result.
								infor.setRelativeType(Integer.parseInt(str));
							} else if ("locationDetail".equals(tag)) {
								infor.setLocationDetail(str);
							} else if ("maxVersion".equals(tag)) {
								infor.setVersion(str);
							} else if ("operateBehavior".equals(tag)) {
								infor.setOperateBehavior(str);
							} else if ("size".equals(tag)) {
								// Like relateType, size is parsed with parseInt, so non-numeric
								// text escapes the catches below.
								infor.setSize(Integer.parseInt(str));
							} else if ("partrolAddressId".equals(tag)) {
								infor.setPartrolAddressId(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("checkPoints".equals(xmlParser.getName())) {
						result.add(infor);
						infor = null;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		}
		return result;
	}
	
	public ArrayList<StoreGoodInfor> getGoodsCategories(InputStream xmlInputStream) {
		ArrayList<StoreGoodInfor> infors = null;
		StoreGoodInfor infor = null;
		try {
			// This method builds its own parser and fixes the input encoding to UTF-8.
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(xmlInputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created on the first event, so any readable reply returns at
					// least an empty list.
					infors = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("tbiGoodsCategory".equals(tag)) {
						infor = new StoreGoodInfor();
					} else {
						// Value tags outside a tbiGoodsCategory are skipped without nextText.
						// Their text events fall through to the default case, so stray values
						// never cause a null dereference here.
						if (infor != null) {
							if ("categoryName".equals(tag)) {
								infor.setCategoryName(xmlParser.nextText());
							} else if ("categoryId".equals(tag)) {
								infor.setCategoryId(xmlParser.nextText());
							} else if ("parenteId".equals(tag)) {
								infor.setParentId(xmlParser.nextText());
							} else if ("version".equals(tag)) {
								infor.setVersion(xmlParser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("tbiGoodsCategory".equals(xmlParser.getName()) && infor != null) {
						infors.add(infor);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infors;
	}
	
	public ArrayList<StoreGoodInfor> getStockGoods(InputStream xmlInputStream) {
		ArrayList<StoreGoodInfor> infors = null;
		StoreGoodInfor infor = null;
		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(xmlInputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					infors = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("tbiStockGoods".equals(tag)) {
						infor = new StoreGoodInfor();
					} else {
						if (infor != null) {
							if ("goodId".equals(tag)) {
								infor.setGoodId(xmlParser.nextText());
							} else if ("goodNo".equals(tag)) {
								infor.setGoodNo(xmlParser.nextText());
							} else if ("goodName".equals(tag)) {
								infor.setGoodName(xmlParser.nextText());
							} else if ("categoryId".equals(tag)) {
								infor.setCategoryId(xmlParser.nextText());
							} else if ("categoryName".equals(tag)) {
								infor.setCategoryName(xmlParser.nextText());
							} else if ("place".equals(tag)) {
								infor.setPlace(xmlParser.nextText());
							} else if ("standard".equals(tag)) {
								infor.setStandard(xmlParser.nextText());
							} else if ("unit".equals(tag)) {
								infor.setUnit(xmlParser.nextText());
							} else if ("comments".equals(tag)) {
								infor.setComments(xmlParser.nextText());
							} else if ("behavior".equals(tag)) {
								infor.setBehavior(xmlParser.nextText());
							} else if ("maxVersion".equals(tag)) {
								infor.setVersion(xmlParser.nextText());
							} else if ("size".equals(tag)) {
								// Size and sale price are kept as the raw text from the reply and
								// are not converted to numbers.
								infor.setSize(xmlParser.nextText());
							} else if ("salePrice".equals(tag)) {
								infor.setPrice(xmlParser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("tbiStockGoods".equals(xmlParser.getName()) && infor != null) {
						infors.add(infor);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infors;
	}
	
}
