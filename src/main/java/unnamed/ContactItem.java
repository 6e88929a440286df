/*
 * ContactItem holds one contact's profile fields for a ContactStore and renders them into the
 * TextScreen in view, with a menu whose command codes come back to writeSection through the
 * listener. view must be assigned before showProfile; otherwise it logs an error and returns,
 * while showLoading and the photo methods use view unchecked. loadPhoto and setPhotoData both pass
 * bytes through setPhotoBytes, which scales the image and stores it base64-encoded in
 * contactFields. When a photo then exists, they save the item to the book and rebuild the profile.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ContactItem implements EventSink {
  private final ContactStore book;

  /**
   * Null when the item is built with the one-argument constructor.
   */
  public final String recordId;
  public String group;
  public String title;
  public String nickname;
  public String phone;
  public String firstName;
  public String lastName;
  public String email,     address, homePhone, pager,        fax;
  public String workEmail, workAddress, mobilePhone, website;
  public String workDate,  workFax, workLocation;
  public String birthday,  notes, url, role, organization;
  /** Read and saved with the user info, not shown in the profile. */
  public String city, state, workState, workZip, workPhone, keywords, interests;
  public int rating;
  /**
   * Only 1 and 2 map to a translated label in showProfile; any other value shows an empty string.
   */
  public byte genderCode;
  public boolean hasNickname;
  /**
   * Parsed as an integer only to choose the profile icon; a null key shows no icon.
   */
  public String sortKey;
  public Icon photo;

  /**
   * Holds the PHOTO properties that setPhotoBytes writes and that command 1045 removes.
   */
  public ContactFields contactFields;

  /** Current view */
  public TextScreen view;

  /** Creates a new contact item with the specified record id */
  public ContactItem(ContactStore book, String recordId) {
    this.book     = book;
    this.recordId = recordId;
  }

  /** Creates an item without a record id */
  public ContactItem(ContactStore book) {
    this.book     = book;
    recordId = null;
  }

  public final ContactStore getBook() {
    return book;
  }

  /** Applies this item to its contact, if the book has one */
  public final void addToGroup() {
    Contact contact;

    // Without a matching contact for group, the item is left unapplied.
    if (null != (contact = book.findContact(group))) {
      contact.updateName(this);
    }
  }

  /** Displays the current item's profile */
  public final synchronized void showProfile() {
    if (null == view) {
      Logger.error("profileView is null");
      return;
    }
    // Clearing and resetting first makes each call rebuild the profile from scratch.
    view.clear();
    view.reset();
    view.addSection("v1");

    view.setField(book.getHeader(), group);

    // Map the stored index to an icon, 9 by default
    Icon icon;
    if (null == sortKey) {
      icon = null;
    } else {
      int iconIndex = 9;
      // For example, "2" selects icon 12 and "5" falls to the default 9.
      switch (StringUtils2.parseInt(sortKey, 0)) {
        case 0:
          iconIndex = 0;
          break;
        case 1:
          iconIndex = 1;
          break;
        case 2:
          iconIndex = 12;
          break;
        default:
          break;
      }
      icon = book.iconSet.getIcon((byte) iconIndex);
    }
    view.setField("T3", icon);
    view.setField("V1", title);

    view.setField("Q1", this.getFullName());

    String gender;
    switch (genderCode) {
      case 1:
        gender = Language.translate("y0");
        break;
      case 2:
        gender = Language.translate("w1");
        break;
      default:
        gender = "";
        break;
    }
    view.setField("O0", gender);
    // A rating of zero or less leaves the field out.
    if (rating > 0) {
      view.setField("h", Integer.toString(rating));
    }

    view.setField("m0", nickname);

    if (hasNickname) {
      view.setField("o", Language.translate("44"));
    }

    view.setField("w", organization);

    view.setField("B", homePhone);
    view.setField("01", mobilePhone);
    view.setField("81", pager);
    view.setField("Y1", website);

    view.addSection("11");
    view.setField("e", email);
    view.setField("E", phone);
    view.setField("d3", birthday);
    view.setField("e2", fax);
    view.setField("x0", address);

    view.addSection("34");
    view.setField("F3", notes);
    view.setField("e0", url);
    view.setField("k2", role);

    // The work values reuse the labels of the "11" section, now under the "34" section.
    view.setField("e", workEmail);
    view.setField("E", workAddress);
    view.setField("d3", workDate);
    view.setField("e2", workFax);
    view.setField("x0", workLocation);

    view.addSection("u");
    view.setField(null, photo);
    view.endUpdate();

    ChoiceModel localMenu = new ChoiceModel();

    localMenu.addEntry("T", null, 1040);
    localMenu.addEntry("U", null, 1041);

    // Commands for the owner's own entry
    if (isInGroup()) {
      localMenu.addEntry("k0", null, 1044);
      if ((book instanceof IrcConnection)) {
        localMenu.addEntry("B3", null, 1047);
        if (FileAccess.isAvailable()) {
          localMenu.addEntry("9", null, 1046);
        }
        localMenu.addEntry("v2", null, 1045);
      }
    }

    if ((null != group) && (book instanceof EmailBook | book instanceof PhoneBook)) {
      localMenu.addEntry("P0", null, 1043);
    }
    localMenu.addEntry("v", null, -10002);
    localMenu.listener = this;
    view.showMenu(localMenu, -10002, 1040);
  }

  /** Shows the view with only the back command */
  public final void showLoading() {
    ChoiceModel localMenu = new ChoiceModel();

    localMenu.addEntry("v", null, -10002);

    view.setLeftText(Language.translate("X3"));
    localMenu.listener = this;
    view.showMenu(localMenu, -10002, 1040);
  }

  /** Returns true if this item is the book owner's own entry and the owner is ready */
  public final boolean isInGroup() {
    if (book instanceof PhoneBook) {
      // A null group makes equals false, so such an item is never the owner's entry.
      return (book.screenName.equals(group) && book.isConnected());
    } else if (book instanceof IrcConnection) {
      return (book.screenName.equals(group) && book.isConnected());
    }
    return false;
  }

  public final void writeSection(LayoutConstants menuView, ChoiceModel source, int command) {
    switch (command) {
      // Go back
      case -10002:
        view.close();
        view.reset();
        break;

      case 1040:
      case 1041:
        // 1041 passes true and 1040 passes false.
        view.finish(1041 == command);
        view.refresh();
        break;

      // Remove this item from the book
      case 1043:
        book.removeItem(this);
        view.refresh();
        break;

      case 1044:
        (new AuthRequest(book, this)).dialog.show();
        break;

      // Clear the photo
      case 1045:
        // The field, the stored property and the book record are all cleared before the profile is
        // redrawn.
        photo = null;
        contactFields.remove("PHOTO");
        book.updateItem(this);
        showProfile();
        view.refresh();
        break;

      // Pick a photo
      case 1046:
        PhotoPicker picker = new PhotoPicker(false);
        picker.setTarget(this);
        picker.show();
        break;

      // Edit this item
      case 1047:
        ContactEditor editor = new ContactEditor();
        editor.setItem(this);
        editor.show();
        break;
    }
  }

  public static String trimValue(String string) {
    if (null == string) {
      string = "";
    }
    return string.trim();
  }

  /** Returns the first and last name joined */
  public final String getFullName() {
    // The outer trim drops the joining space when one part is empty: firstName "Ann" with a null
    // lastName gives "Ann " and then "Ann".
    return trimValue(trimValue(firstName) + " " + trimValue(lastName));
  }

  /** Assigns the specified photo to the profile */
  public final void setPhoto(Image bitmap) {
    if (null == bitmap) {
      photo = null;
    } else {                                                            // Prevent the image from taking up too much room
      // The photo is bounded by the screen width less 5 and two thirds of its height; a 240x320
      // screen gives 235x213.
      int iconHeight = (LayoutConstants.height() * 2) / 3;
      Image image = StringUtils.scaleImage(bitmap, LayoutConstants.width() - 5, iconHeight);
      photo = new Icon(image, 0, 0, image.getWidth(), image.getHeight());
    }
  }

  /** Attempts to set this item's photo from the given image data */
  private void setPhotoBytes(byte[] data) {
    try {
      setPhoto(Image.createImage(data, 0, data.length));
      contactFields.setProperty("PHOTO", null, "TYPE",
                                ("PNG".equals(StringUtils.readAscii(data, 1, 3))) ? "image/png" : "image/jpeg");
      contactFields.setProperty("PHOTO", null, "BINVAL", StringUtils.encodeBase64(data));
    } catch (Exception err) {}
  }

  /** Loads the photo at the specified uri */
  public final void loadPhoto(String uri) {
    FileAccess photoData = FileAccess.getInstance();
    InputStream inputStream = null;
    try {
      photoData.openConnection(uri);
      inputStream = photoData.openInput();
      int i = (int)photoData.getSize();

      // Files above 30 MiB (31457280 bytes) are skipped without a message.
      if (31457280 >= i) {
        byte[] data = new byte[i];
        // i is reused as the count of bytes read; with a size of 100 and a first read of 60, count
        // becomes 60 and the next read asks for 40, stopping early on -1.
        for (int count = 0; count < data.length; count += i) {
          i = inputStream.read(data, count, data.length - count);
          if (-1 == i) {
            break;
          }
        }
        setPhotoBytes(data);
      }
    } catch (OutOfMemoryError err) {} catch (Exception err) {}
    // Closing sits in its own try so the stream and connection are released even after a read
    // failure.
    try {
      if (null != inputStream) {
        inputStream.close();
      }
    } catch (Exception err) {}
    photoData.closeConnection();
    // A photo set earlier also passes this check, so the item is saved even when this load failed.
    if (null != photo) {
      book.updateItem(this);
      showProfile();
    }
    view.refresh();
  }

  public final void onPhotoUnavailable(String uri) {
  }

  /** Assigns the given data as the photo for this contact */
  public final void setPhotoData(byte[] data) {
    // Same save-and-redraw sequence as the end of loadPhoto, without file access.
    setPhotoBytes(data);
    if (null != photo) {
      book.updateItem(this);
      showProfile();
    }
    view.refresh();
  }


}
