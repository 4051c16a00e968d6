package com.lanreno.app.gallery;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int gallery_item_background=0x7c010000;

    public static final int gallery_sound_bt_background=0x7c010001;

    public static final int sound_bg_off=0x7c010002;

    public static final int sound_bg_on=0x7c010003;

    public static final int trash_button=0x7c010004;
  }

  public static final class id {
    private id() {}

    public static final int GalleryRowPage=0x7c020000;

    public static final int GalleryRowPager=0x7c020001;

    public static final int galleryItemBody=0x7c020002;

    public static final int galleryItemContentLayout=0x7c020003;

    public static final int galleryItemDeleteButton=0x7c020004;

    public static final int galleryItemDeleteButtonIcon=0x7c020005;

    public static final int galleryItemDeleteButtonOld=0x7c020006;

    public static final int galleryItemDeleteButtonText=0x7c020007;

    public static final int galleryItemDownloadButton=0x7c020008;

    public static final int galleryItemDownloadButtonIcon=0x7c020009;

    public static final int galleryItemDownloadButtonText=0x7c02000a;

    public static final int galleryItemFooter=0x7c02000b;

    public static final int galleryItemHeader=0x7c02000c;

    public static final int galleryItemLayout=0x7c02000d;

    public static final int galleryItemShareButton=0x7c02000e;

    public static final int galleryItemShareButtonIcon=0x7c02000f;

    public static final int galleryItemTitle1=0x7c020010;

    public static final int galleryItemTitle2=0x7c020011;

    public static final int galleryListView=0x7c020012;

    public static final int galleryRowPageImage=0x7c020013;

    public static final int galleryRowPageVideo=0x7c020014;

    public static final int include=0x7c020015;

    public static final int noPhotos=0x7c020016;

    public static final int nothingContainer=0x7c020017;

    public static final int nothingText=0x7c020018;

    public static final int pageIndecatorsContainer=0x7c020019;

    public static final int pageIndicators=0x7c02001a;

    public static final int soundOnOffBt=0x7c02001b;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_gallery=0x7c030000;

    public static final int gallery_row=0x7c030001;

    public static final int gallery_row_page=0x7c030002;

    public static final int gallery_row_pager=0x7c030003;
  }
}
