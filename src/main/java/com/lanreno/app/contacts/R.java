package com.lanreno.app.contacts;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int appIcon=0x7d010000;

    public static final int contacts_layout=0x7d010001;

    public static final int description1=0x7d010002;

    public static final int description2=0x7d010003;

    public static final int description3=0x7d010004;

    public static final int description4=0x7d010005;

    public static final int description5=0x7d010006;

    public static final int description6=0x7d010007;

    public static final int description7=0x7d010008;

    public static final int description8=0x7d010009;

    public static final int link_f=0x7d01000a;

    public static final int scrollView=0x7d01000b;

    public static final int scrollableContent=0x7d01000c;

    public static final int title1=0x7d01000d;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_contacts=0x7d020000;
  }

  public static final class xml {
    private xml() {}

    public static final int provider_paths=0x7d030000;
  }
}
