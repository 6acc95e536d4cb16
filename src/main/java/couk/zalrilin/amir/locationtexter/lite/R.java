package couk.zalrilin.amir.locationtexter.lite;

public final class R {
    public static final class array {
        public static final int freq_array=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int addessprefdown=0x7f020000;
        public static final int addresspref=0x7f020001;
        public static final int addressprefdown=0x7f020002;
        public static final int addressprefup=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int lookupcontactsbutton=0x7f020005;
        public static final int lookupcontactsbuttondown=0x7f020006;
        public static final int lookupcontactsbuttonup=0x7f020007;
        public static final int refreshbutton=0x7f020008;
        public static final int refreshbuttondown=0x7f020009;
        public static final int refreshbuttonup=0x7f02000a;
        public static final int sendbutton=0x7f02000b;
        public static final int sendbuttondown=0x7f02000c;
        public static final int sendbuttonup=0x7f02000d;
    }
    public static final class id {
        public static final int adView=0x7f060007;
        public static final int addressPref=0x7f060004;
        public static final int curPhoneNumber=0x7f060002;
        public static final int linearLayout1=0x7f060000;
        public static final int lookUpConButton=0x7f060003;
        public static final int refreshButton=0x7f060006;
        public static final int sendButton=0x7f060005;
        public static final int tableLayout1=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int AppName=0x7f040000;
        public static final int curPhoneNum=0x7f040002;
        public static final int setDur=0x7f040001;
    }
}
