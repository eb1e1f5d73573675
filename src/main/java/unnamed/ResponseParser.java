/*
 * Turns XML server responses into app objects with a pull-style XmlReader that the parsing methods
 * pass between them. Each entry point opens the data through parseStatus, which reads the status
 * element and copies it onto the context object. It then walks child elements in loops that end
 * when next() returns 3. Settings responses fill static App and UpgradeCheck fields and return
 * FamilyMember vectors. Page responses build a ScreenSpec and also register subscriptions and
 * queue form popups as side effects. Nested helpers share one reader, so each must consume its
 * element up to its end tag before the caller's loop can go on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ResponseParser {
    /**
     * Opens the stream as UTF-8, takes the status attribute of the second element and the text of
     * any reason child, and writes them into ctx according to its runtime type. Any exception is
     * swallowed, so the reader is always returned, left wherever reading stopped.
     */
    private static synchronized XmlReader parseStatus(InputStream stream, Object ctx) {
        XmlReader reader = new XmlReader();
        try {
            reader.open(stream, "UTF-8");

            // The first next() lands on the root element and the second on the status
            // element, whose attributes are read below.
            reader.next();
            reader.next(); //status

            String status = null;
            String reason = null;
            // Read once, while the reader still sits on the status element, so the loop sees only
            // that element's attributes.
            int count = reader.attrCount;
            //attrs
            for (int i = 0; i < count; i++) {
                String attr = reader.attrName(i);
                if (attr.equals("status")) {
                    status = reader.attrValue(i);
                }
            }
            // next() returns 3 when the enclosing element ends
            while (reader.next() != 3) {
                String name = reader.name;

                if (name.equals("reason")) {
                    reason = reader.text();
                } else {
                    // Unknown children of status are skipped whole, which keeps the loop at the
                    // status element's level.
                    reader.skip();
                }
            }
            // One more step past the status element; parsePage reads page attributes from wherever
            // this leaves the reader, and parseSettings advances once more before its own loop.
            reader.next();

            // ctx is null when parseNpList calls in, so neither branch runs and the status and
            // reason are dropped.
            if (ctx instanceof UpgradeCheck) {
                //upgrade
                UpgradeCheck upg = (UpgradeCheck) ctx;
                upg.status = status;
                upg.reason = reason;
            } else if (ctx instanceof ScreenSpec) {
                //page
                ScreenSpec page = (ScreenSpec) ctx;
                // For a page only the status string is kept, stored in the name field; the reason
                // is discarded.
                page.name = status;
            }
        } catch (Exception ex) {
        }
        return reader;
    }

    /**
     * Returns null only for null data. On a parse failure it returns an empty vector, not null,
     * and fields already written to App and upg stay written.
     */
    public static synchronized Vector parseSettings(byte[] data, UpgradeCheck upg) {
        if (data == null) {
            return null;
        }

        // A family element replaces this vector wholesale with parseFontList's result, while np
        // elements append to it, so np records read before a family element are lost when the
        // family list takes its place.
        Vector npList = new Vector(1, 1);
        FamilyMember member = null;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            // upg is passed as the context, so the status and reason land on it; if upg is null,
            // the first appUpgradeUrl, family or np element throws, and the catch empties the
            // list.
            XmlReader reader = parseStatus(is, upg);

            reader.next();

            String name;
            while (reader.next() != 3) {
                name = reader.name;

                // Each branch consumes the whole element through text(), parseFontList or
                // parseCtList, so the loop always resumes at the next sibling.
                if (name.equals("clientId")) {
                    App.clientId = reader.text();
                } else if (name.equals("baseUrl")) {
                    App.serverUrl = reader.text();
                    // serverPrefix is set to the same string as serverUrl.
                    App.serverPrefix = App.serverUrl;
                } else if (name.equals("appUpgradeUrl")) {
                    // The first attribute decides, whatever its name, and only an exact "Y" makes
                    // the upgrade mandatory; "y" counts as false.
                    upg.mandatory = reader.attrValue(0).equals("Y");
                    upg.url = reader.text();
                } else if (name.equals("nfNpListUrl")) {
                    UpgradeCheck.nonFamilyListUrl = reader.text();
                } else if (name.equals("splashUpgradeUrl")) {
                    // The splash id also comes from the first attribute, regardless of its name.
                    App.splashId = reader.attrValue(0);
                    upg.extraUrl = reader.text();
                } else if (name.equals("friendSMS")) {
                    UpgradeCheck.friendSmsText = reader.text();
                } // np list
                else if (name.equals("family")) {
                    // Family attributes go straight into static App fields, and names not listed
                    // are ignored.
                    int count = reader.attrCount;
                    String attr;
                    //attrs
                    for (int i = 0; i < count; i++) {
                        attr = reader.attrName(i);
                        if (attr.equals("key")) {
                            App.serverFamilyKey = reader.attrValue(i);
                        } else if (attr.equals("nameEng")) {
                            App.familyName = reader.attrValue(i);
                        } else if (attr.equals("npListVer")) {
                            App.npListVersion = reader.attrValue(i);
                        } else if (attr.equals("groupByLang")) {
                            // As with the other flags, only an exact "Y" sets these booleans.
                            App.groupByLanguage = reader.attrValue(i).equals("Y");
                        } else if (attr.equals("downloadLogo")) {
                            App.downloadLogos = reader.attrValue(i).equals("Y");
                        }
                    }
                    //nps list
                    npList = parseFontList(reader);
                    upg.isFamily = true;
                } // np rec
                else if (name.equals("np")) {
                    // A standalone np element is read like a font-list entry, but its categories
                    // are always parsed in full and its position is left at its default.
                    member = new FamilyMember();
                    int count = reader.attrCount;
                    String attr;
                    //attrs
                    for (int i = 0; i < count; i++) {
                        attr = reader.attrName(i);
                        if (attr.equals("key")) {
                            member.id = reader.attrValue(i);
                        } else if (attr.equals("nameEng")) {
                            member.title = reader.attrValue(i);
                        } else if (attr.equals("nameUni")) {
                            member.detail = reader.attrValue(i);
                        } else if (attr.equals("language")) {
                            member.group = reader.attrValue(i);
                        } else if (attr.equals("inFamily")) {
                            member.inFamily = reader.attrValue(i).equals("Y");
                        } else if (attr.equals("ctListVer")) {
                            member.note = reader.attrValue(i);
                        } else if (attr.equals("dispLang")) {
                            member.extra = reader.attrValue(i);
                        } else if (attr.equals("isPhoneFont")) {
                            member.hidden = reader.attrValue(i).equals("Y");
                        } else if (attr.equals("isNaviPhoneFont")) {
                            member.pinned = reader.attrValue(i).equals("Y");
                        }
                    }
                    //cats list
                    parseCtList(reader, member, false);
                    npList.addElement(member);

                    // Set for each np element; isFamily is set only by a family element, so a
                    // response can set both flags.
                    upg.isNewsPaper = true;
                } else {
                    reader.skip();
                }
            }
        } catch (Exception ex) {
            npList.removeAllElements();
        }
        return npList;
    }

    /**
     * Uses the caller's reader when one is given; otherwise it opens data through parseStatus with
     * no context object. Each element read here writes key and nameEng into App and then replaces
     * fonts with its own parseFontList result, so only the last element's members are returned.
     * npListVer is matched but nothing is stored.
     */
    public static synchronized Vector parseNpList(XmlReader reader, byte[] data) {
        Vector fonts = new Vector(1, 1);
        try {
            if (reader == null) {
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                reader = parseStatus(is, null);
            }
            // No element name is checked, so every child at this level is treated as a list
            // holder.
            while (reader.next() != 3) {
                int count = reader.attrCount;
                String attr;
                //attrs
                for (int i = 0; i < count; i++) {
                    attr = reader.attrName(i);
                    if (attr.equals("key")) {
                        App.serverFamilyKey = reader.attrValue(i);
                    } else if (attr.equals("nameEng")) {
                        App.familyName = reader.attrValue(i);
                    } else if (attr.equals("npListVer")) {

                    }
                }
                //nps list
                fonts = parseFontList(reader);
            }
        } catch (Exception ex) {
        }
        // On failure the members parsed so far are returned, or an empty vector, never null; with
        // reader null and data null the constructor throws and the vector stays empty.
        return fonts;
    }

    /**
     * Builds one FamilyMember per child element, in document order, until the enclosing end tag.
     * An exception ends the loop and returns the members collected before it.
     */
    private static synchronized Vector parseFontList(XmlReader reader) {
        Vector fonts = new Vector(1, 1);
        try {
            int index = 0;
            while (reader.next() != 3) {
                FamilyMember member = new FamilyMember();
                int count = reader.attrCount;
                String attr;
                //attrs
                for (int i = 0; i < count; i++) {
                    attr = reader.attrName(i);
                    if (attr.equals("key")) {
                        member.id = reader.attrValue(i);
                    } else if (attr.equals("nameEng")) {
                        member.title = reader.attrValue(i);
                    } else if (attr.equals("nameUni")) {
                        member.detail = reader.attrValue(i);
                    } else if (attr.equals("language")) {
                        member.group = reader.attrValue(i);
                    } else if (attr.equals("inFamily")) {
                        member.inFamily = reader.attrValue(i).equals("Y");
                    } else if (attr.equals("ctListVer")) {
                        member.note = reader.attrValue(i);
                    } else if (attr.equals("dispLang")) {
                        member.extra = reader.attrValue(i);
                    } else if (attr.equals("isPhoneFont")) {
                        member.hidden = reader.attrValue(i).equals("Y");
                    } else if (attr.equals("isNaviPhoneFont")) {
                        member.pinned = reader.attrValue(i).equals("Y");
                    }
                }
                // "hunt".equals tolerates a null App.familyKey; when the key matches, parseCtList
                // skips every ct element, so members get no categories.
                parseCtList(reader, member, "hunt".equals(App.familyKey));
                // Positions count from 0 in document order, e.g. three entries get 0, 1 and 2.
                member.position = index;
                index++;
                fonts.addElement(member);
            }
        } catch (Exception ex) {
        }
        return fonts;
    }

    /**
     * Reads one member's children: imgLink becomes member.subtitle, and each ct becomes a
     * CacheRecord appended to member.categories, indexed from 0. Errors are caught without moving
     * the reader, so the caller resumes from wherever reading stopped.
     */
    private static void parseCtList(XmlReader reader, FamilyMember member, boolean simple) {
        try {
            int index = 0;
            String name;
            while (reader.next() != 3) {
                name = reader.name;

                if (name.equals("titleImg")) {
                    // The text is read only to consume the element; the value is dropped.
                    reader.text();
                } else if (name.equals("imgLink")) {
                    member.subtitle = reader.text();
                } else if (name.equals("ct") && !simple) {
                    CacheRecord cat = new CacheRecord();
                    String attr;
                    int count = reader.attrCount;
                    //attrs
                    for (int i = 0; i < count; i++) {
                        attr = reader.attrName(i);
                        if (attr.equals("key")) {
                            cat.title = reader.attrValue(i);
                        } else if (attr.equals("nameEng")) {
                            cat.detail = reader.attrValue(i);
                        } else if (attr.equals("nameUni")) {
                            cat.group = reader.attrValue(i);
                        } else if (attr.equals("link")) {
                            cat.subtitle = reader.attrValue(i);
                        } else if (attr.equals("optional")) {
                            cat.checked = reader.attrValue(i).equals("Y");
                        }
                    }
                    // A category's own children are consumed without storing anything, because
                    // both image links are read and discarded.
                    while (reader.next() != 3) {
                        name = reader.name;

                        if (name.equals("titleImg")) {
                            reader.text();
                        } else if (name.equals("imgLink")) {
                            reader.text();
                        } else {
                            reader.skip();
                        }
                    }
                    // Only ct elements consume an index, so titleImg and imgLink siblings don't
                    // leave gaps in the numbering.
                    cat.index = index;
                    index++;
                    member.categories.addElement(cat);
                } else {
                    reader.skip();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a ScreenSpec from a page response, or returns null on any exception, including null
     * data. Subscriptions already registered and popups already queued stay in place even when the
     * page comes back null.
     */
    public static ScreenSpec parsePage(byte[] data) {
        ScreenSpec page = new ScreenSpec();
        // Holds an ad with position code 4 until the loop ends, so it is appended after every
        // other item.
        LayoutSpec wrapperAd = null;
        // Regular items are numbered from 1; next and previous don't take a number, e.g. item,
        // next, item gives positions 1 and 2.
        int index = 1;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(data);

            XmlReader reader = parseStatus(is, page);

            String name;
            //attrs
            int count = reader.attrCount;
            String attr;
            for (int i = 0; i < count; i++) {
                attr = reader.attrName(i);
                if (attr.equals("responseType")) {
                    // responseType and listLayout both write typeCode, so whichever appears later
                    // in the element wins.
                    page.typeCode = FormElement.parseType(reader.attrValue(i));
                } else if (attr.equals("listLayout")) {
                    page.typeCode = FormElement.parseType(reader.attrValue(i));
                } else if (attr.equals("title")) {
                    page.title = reader.attrValue(i);
                } else if (attr.equals("showAds")) {
                    // The showAds flag is stored in page.secure.
                    page.secure = reader.attrValue(i).equals("Y");
                }
            }
            //custom tags
            while (reader.next() != 3) {
                name = reader.name;

                if (name.equals("img")) {
                    reader.skip();
                } else if (name.equals("imgLink")) {
                    page.url = reader.text();
                } //item(s)
                else if (name.equals("item") ||
                        name.equals("next") ||
                        name.equals("previous")) {
                    ResponseRecord item = new ResponseRecord();

                    //attrs
                    count = reader.attrCount;
                    for (int i = 0; i < count; i++) {
                        attr = reader.attrName(i);
                        if (attr.equals("title")) {
                            item.title = reader.attrValue(i);
                        } else if (attr.equals("layout")) {
                            // A non-numeric layout or uid throws NumberFormatException, which
                            // makes the whole page come back null.
                            item.kind = Short.parseShort(reader.attrValue(i));
                        } else if (attr.equals("uid")) {
                            item.uid = Integer.parseInt(reader.attrValue(i));
                        } else if (attr.equals("action")) {
                            // action, showImage and pageLayout all write item.level, so the last
                            // of them wins.
                            item.level = FormElement.parseType(reader.attrValue(i));
                        } else if (attr.equals("showImage")) {
                            item.level = FormElement.parseType(reader.attrValue(i));
                        } else if (attr.equals("pageLayout")) {
                            item.level = FormElement.parseType(reader.attrValue(i));
                        } else if (attr.equals("refreshTime")) {
                            // The refresh time is given in seconds and stored in milliseconds in a
                            // static field shared by all pages, e.g. 30 becomes 30000.
                            CategoriesScreen.refreshInterval = Integer.parseInt(reader.attrValue(i)) * 1000;
                        } else if (attr.equals("showAds")) {
                            item.visible = reader.attrValue(i).equals("Y");
                        } else if (attr.equals("link")) {
                            item.message = reader.attrValue(i);
                        }
                    }
                    // page type 6 takes the pg* image and icon links instead of the plain ones
                    String child;
                    while (reader.next() != 3) {
                        child = reader.name;
                        if (child.equals("img")) {
                            reader.skip();
                        } else if (child.equals("imgLink") && page.typeCode != 6) {
                            item.imageLink = reader.text();
                        } else if (child.equals("pgImgLink") && page.typeCode == 6) {
                            item.imageLink = reader.text();
                        } else if (child.equals("icon")) {
                            reader.skip();
                        } else if (child.equals("iconLink") && page.typeCode != 6) {
                            // Width and height come from the link element's own attributes and are
                            // read before text() consumes it.
                            count = reader.attrCount;
                            for (int i = 0; i < count; i++) {
                                attr = reader.attrName(i);
                                if (attr.equals("width")) {
                                    item.width = Integer.parseInt(reader.attrValue(i));
                                } else if (attr.equals("height")) {
                                    item.height = Integer.parseInt(reader.attrValue(i));
                                }
                            }
                            item.thumbnailLink = reader.text();
                        } else if (child.equals("pgiconLink") && page.typeCode == 6) {
                            count = reader.attrCount;
                            for (int i = 0; i < count; i++) {
                                attr = reader.attrName(i);
                                if (attr.equals("width")) {
                                    item.width = Integer.parseInt(reader.attrValue(i));
                                } else if (attr.equals("height")) {
                                    item.height = Integer.parseInt(reader.attrValue(i));
                                }
                            }
                            item.thumbnailLink = reader.text();
                        } else if (child.equals("link")) {
                            item.url = reader.text();
                        } else if (child.equals("data")) {
                            // Only the first attribute is checked, whatever its name, and either
                            // "Y" or "y" marks the payload compressed.
                            if (reader.attrCount > 0) {
                                String zip = reader.attrValue(0);
                                if ("Y".equals(zip) || "y".equals(zip)) {
                                    item.compressed = true;
                                }
                            }
                            // The payload arrives as element text and is stored as its UTF-8
                            // bytes.
                            item.payload = reader.text().getBytes("UTF-8");
                        } else if (child.equals("moreLink")) {
                            // entries and extras are created together and filled in step, so the
                            // same index pairs a link's first attribute with its text.
                            if (item.entries == null) {
                                item.entries = new Vector(1, 1);
                                item.extras = new Vector(1, 1);
                            }
                            item.entries.addElement(reader.attrValue(0));
                            item.extras.addElement(reader.text());
                        } else {
                            reader.skip();
                        }
                    }
                    // The outer element name still holds item, next or previous here, because the
                    // child loop used its own variable.
                    if (name.equals("next") ||
                            name.equals("previous")) {
                        item.isPageTurn = true;
                    } else {
                        item.position = index;
                        index++;
                    }
                    // items can hold ResponseRecord and LayoutSpec objects side by side.
                    page.items.addElement(item);
                } //ad
                else if (name.equals("ad")) {
                    LayoutSpec ad = parseAd(reader);
                    // The ad's position attribute picks where it goes; the codes come from
                    // parseAd.
                    switch (ad.horizontalAlign) {
                        case 1:
                            // Code 1 keeps the ad outside the item list, as the page's parent.
                            page.parent = ad;
                            break;
                        case 2:
                            page.items.insertElementAt(ad, 0);
                            break;
                        case 3:
                            // Picks a middle slot. With more than 3 items it is index 3 if a top
                            // ad already sits first, else 2; otherwise size/2. E.g. 5 items with a
                            // top ad give 3, and 3 items give 1.
                            int mid = page.items.size();
                            if (mid > 3) {
                                mid = page.items.elementAt(0) instanceof LayoutSpec ? 3 : 2;
                            } else {
                                mid = page.items.size() / 2;
                            }
                            // Fails only for an empty list, where mid is 0 and size is 0, so the
                            // ad is appended.
                            if (mid >= 0 && mid < page.items.size()) {
                                page.items.insertElementAt(ad, mid);
                                break;
                            }
                            page.items.addElement(ad);
                            break;
                        case 4:
                            // appended after all other items
                            wrapperAd = ad;
                            break;
                        default:
                            // Any other code appends the ad in document order.
                            page.items.addElement(ad);
                    }
                } //subscription
                else if (name.equals("subscription")) {
                    RecordEntry subs = parseSubscription(reader);
                    // The subscription id becomes the page label and the key it is registered
                    // under.
                    page.label = subs.name;
                    PopupRegistry.register(page.label, subs);
                } //form popup
                else if (name.equals("formPopup")) {
                    ItemRecord popup = parseFormPopup(reader);
                    // The popup is queued globally rather than kept on the page.
                    ItemQueue.add(popup);
                } else {
                    reader.skip();
                }
            }

            if (wrapperAd != null) {
                page.items.addElement(wrapperAd);
            }
        } catch (Exception ex) {
            page = null;
        }
        return page;
    }

    /**
     * Fills a LayoutSpec from the ad's attributes and children and returns it even after an error,
     * with verticalAlign always set to 2. open counts how many skip() calls the catch needs: 1
     * while at the ad's level, and 2 while a child element is being read.
     */
    private static LayoutSpec parseAd(XmlReader reader) {
        LayoutSpec ad = new LayoutSpec();
        String name;
        int aIndex = 0;
        int imgIndex = 0;
        // elements the reader is inside of, the ad's own included, to leave after an error
        int open = 1;

        try {
            //attrs
            int count = reader.attrCount;
            String attr;
            for (int i = 0; i < count; i++) {
                attr = reader.attrName(i);
                if (attr.equals("position")) {
                    ad.horizontalAlign = LayoutSpec.parseVerticalAlign(reader.attrValue(i));
                } else if (attr.equals("type")) {
                    // A type child, read after the attributes, overwrites this value.
                    ad.layoutFlags = LayoutSpec.parseElementType(reader.attrValue(i));
                } else if (attr.equals("width")) {
                    ad.offsetX = Integer.parseInt(reader.attrValue(i));
                } else if (attr.equals("height")) {
                    ad.offsetY = Integer.parseInt(reader.attrValue(i));
                }
            }
            //custom tags
            while (reader.next() != 3) {
                name = reader.name;
                // Raised on entering each child and reset to 1 only after the child is fully
                // consumed. If reading the child throws, two skips leave the child and then the
                // ad.
                open = 2;

                if (name.equals("type")) {
                    ad.layoutFlags = LayoutSpec.parseElementType(reader.text());
                } else if (name.equals("content")) {
                    ad.text = reader.text();
                } else if (name.equals("altText")) {
                    ad.linkUrl = reader.text();
                } else if (name.equals("a")) {
                    // Each a element fills the texts and images arrays at the same index; once the
                    // arrays are full, the next one throws and the recovery path ends the ad.
                    ad.texts[aIndex++] = reader.attrValue(0);
                    ad.images[imgIndex++] = reader.text();
                } else if (name.equals("formPopup")) {
                    // parseFormPopup recovers from its own errors, so a bad popup still leaves the
                    // reader at the popup's end and open stays correct.
                    ad.style = parseFormPopup(reader);
                } else {
                    reader.skip();
                }
                open = 1;
            }
        } catch (Exception ex) {
            // The reader is moved to the ad's end tag, so the page goes on after the ad.
            try {
                while (open-- > 0) {
                    reader.skip();
                }
            } catch (Exception e) {
            }
        }
        ad.verticalAlign = 2;
        return ad;
    }

    /**
     * Maps id to name, subStatus to phone, the details action to address, the details text to
     * email, defaultText to note and a nested formPopup to extra. Errors are swallowed and the
     * partial record is returned, with no repositioning of the reader.
     */
    private static RecordEntry parseSubscription(XmlReader reader) {
        RecordEntry subs = new RecordEntry();
        try {
            String name;

            //attrs
            int count = reader.attrCount;
            String attr;
            for (int i = 0; i < count; i++) {
                attr = reader.attrName(i);
                if (attr.equals("id")) {
                    subs.name = reader.attrValue(i);
                } else if (attr.equals("subStatus")) {
                    subs.phone = reader.attrValue(i);
                }
            }
            //custom tags
            while (reader.next() != 3) {
                name = reader.name;

                if (name.equals("details")) {
                    count = reader.attrCount;
                    for (int i = 0; i < count; i++) {
                        attr = reader.attrName(i);
                        if (attr.equals("amt")) {
                            // amt, valPeriod, expDate and trialperiod are read but never stored.
                            reader.attrValue(i);
                        } else if (attr.equals("valPeriod")) {
                            reader.attrValue(i);
                        } else if (attr.equals("action")) {
                            subs.address = reader.attrValue(i);
                        } else if (attr.equals("expDate")) {
                            reader.attrValue(i);
                        } else if (attr.equals("trialperiod")) {
                            reader.attrValue(i);
                        }
                    }
                    subs.email = reader.text();
                } else if (name.equals("defaultText")) {
                    subs.note = reader.text();
                } else if (name.equals("formPopup")) {
                    subs.extra = parseFormPopup(reader);
                } else {
                    reader.skip();
                }
            }
        } catch (Exception ex) {
        }
        return subs;
    }

    /**
     * Builds an ItemRecord. delimitItem goes to value, delimitOption to icon and title to
     * description; each formItem becomes a FormElement in children and each command becomes a
     * FormCommand in values.
     */
    private static ItemRecord parseFormPopup(XmlReader reader) {
        ItemRecord form = new ItemRecord();
        // elements the reader is inside of, the popup's own included, to leave after an error
        int open = 1;
        try {
            String name;

            //root attrs
            int count = reader.attrCount;
            String attr;
            for (int i = 0; i < count; i++) {
                attr = reader.attrName(i);
                if (attr.equals("scope")) {
                    reader.attrValue(i);
                } else if (attr.equals("delimitItem")) {
                    form.value = reader.attrValue(i);
                } else if (attr.equals("delimitOption")) {
                    form.icon = reader.attrValue(i);
                }
            }
            //root items
            while (reader.next() != 3) {
                name = reader.name;

                if (name.equals("title")) {
                    form.description = reader.text();
                } //popup
                else if (name.equals("formItem")) {
                    FormElement popup = new FormElement();
                    // Only formItem raises open to 2, so an error inside a command element still
                    // skips just once.
                    open = 2;

                    //item attrs
                    count = reader.attrCount;
                    for (int i = 0; i < count; i++) {
                        attr = reader.attrName(i);
                        if (attr.equals("type")) {
                            popup.type = FormElement.parseType(reader.attrValue(i));
                        } else if (attr.equals("width")) {
                            // Width and height are parsed only to be checked; a non-numeric value
                            // throws and sends the reader through the recovery skips.
                            Integer.parseInt(reader.attrValue(i));
                        } else if (attr.equals("height")) {
                            Integer.parseInt(reader.attrValue(i));
                        }
                    }
                    while (reader.next() != 3) {
                        name = reader.name;

                        if (name.equals("title")) {
                            reader.text();
                        } else if (name.equals("desc")) {
                            // element type 7 keeps its description as a hint
                            if (popup.type == 7) {
                                popup.hint = reader.text();
                            } else {
                                popup.label = reader.text();
                            }
                        } else if (name.equals("option")) {
                            Item option = new Item();
                            count = reader.attrCount;
                            String op;

                            for (int i = 0; i < count; i++) {
                                op = reader.attrName(i);
                                if (op.equals("name")) {
                                    option.name = reader.attrValue(i);
                                } else if (op.equals("isSelected")) {
                                    // Unlike the "Y" checks elsewhere in this class, selection is
                                    // set only by a lowercase "y".
                                    option.flag = reader.attrValue(i).equals("y");
                                }
                            }
                            option.value = reader.text();

                            popup.options.addElement(option);
                        } else if (name.equals("submit")) {
                            count = reader.attrCount;
                            String bOp;

                            for (int i = 0; i < count; i++) {
                                bOp = reader.attrName(i);
                                if (bOp.equals("replaceText")) {
                                    // A submit element's replaceText attribute goes to popup.name
                                    // and its text to popup.value.
                                    popup.name = reader.attrValue(i);
                                }
                            }
                            popup.value = reader.text();
                        } else {
                            reader.skip();
                        }
                    }
                    form.children.addElement(popup);
                    // Reset once the form item's end tag has been consumed, so later errors skip
                    // only the popup itself.
                    open = 1;
                } //cfg
                else if (name.equals("command")) {
                    FormCommand cfg = new FormCommand();
                    //cfg attrs
                    count = reader.attrCount;
                    String sAttr;

                    for (int i = 0; i < count; i++) {
                        sAttr = reader.attrName(i);
                        if (sAttr.equals("type")) {
                            cfg.type = reader.attrValue(i);
                        } else if (sAttr.equals("name")) {
                            cfg.name = reader.attrValue(i);
                        } else if (sAttr.equals("action")) {
                            cfg.action = reader.attrValue(i);
                        } else if (sAttr.equals("method")) {
                            cfg.method = reader.attrValue(i);
                        }
                    }
                    while (reader.next() != 3) {
                        name = reader.name;
                        // The destination and replaceText attributes are read before text()
                        // consumes the element.
                        if (name.equals("formSubmit")) {
                            count = reader.attrCount;
                            for (int i = 0; i < count; i++) {
                                sAttr = reader.attrName(i);
                                if (sAttr.equals("dest")) {
                                    cfg.destination = reader.attrValue(i);
                                } else if (sAttr.equals("replaceText")) {
                                    cfg.replaceText = reader.attrValue(i);
                                }
                            }
                            cfg.submitText = reader.text();
                        } else if (name.equals("waitText")) {
                            cfg.waitText = reader.text();
                        } else if (name.equals("confText")) {
                            cfg.confirmText = reader.text();
                        } else {
                            reader.skip();
                        }
                    }
                    // Commands and form items go into separate vectors, so their relative order in
                    // the document is not kept.
                    form.values.addElement(cfg);
                } else {
                    reader.skip();
                }
            }
        } catch (Exception ex) {
            // The reader is moved to the popup's end tag, so the caller reads on after it.
            try {
                while (open-- > 0) {
                    reader.skip();
                }
            } catch (Exception e) {
            }
        }
        return form;
    }
}
