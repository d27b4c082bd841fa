package hu.zaldetra.photowarp2;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_auto_activity_tracking=0x7f050002;
        public static final int ga_debug=0x7f050000;
        public static final int ga_dryRun=0x7f050001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int pic1=0x7f020001;
    }
    public static final class id {
        public static final int buttonCancel=0x7f060005;
        public static final int buttonSave=0x7f060004;
        public static final int editTextFileName=0x7f060002;
        public static final int linearLayout1=0x7f060003;
        public static final int path=0x7f060001;
        public static final int relativeLayout1=0x7f060000;
        public static final int rowtext=0x7f060006;
    }
    public static final class layout {
        public static final int filebrowser=0x7f030000;
        public static final int row=0x7f030001;
    }
    public static final class string {
        public static final int AnimationSaved=0x7f04000b;
        public static final int CameraPictureLoaded=0x7f040007;
        public static final int CameraPictureNotLoaded=0x7f040008;
        public static final int Cancel=0x7f040010;
        public static final int ChooseFile=0x7f040003;
        public static final int EmailBody=0x7f040017;
        public static final int EmailSubject=0x7f040016;
        public static final int FaceOffPopup=0x7f04001a;
        public static final int FileLoaded=0x7f040005;
        public static final int FileNotLoaded=0x7f040006;
        public static final int FileNotSaved=0x7f04000a;
        public static final int FileNotSavedDialogMessage=0x7f040015;
        public static final int FileNotSavedDialogTitle=0x7f040014;
        public static final int FileSaved=0x7f040009;
        public static final int No=0x7f04000f;
        public static final int OK=0x7f040013;
        public static final int OverWriteDialogMessage=0x7f040012;
        public static final int OverWriteDialogTitle=0x7f040011;
        public static final int PlacarderPopup=0x7f04001b;
        public static final int QuitDialogMessage=0x7f040019;
        public static final int QuitDialogTitle=0x7f040018;
        public static final int ResetDialogMessage=0x7f04000d;
        public static final int ResetDialogTitle=0x7f04000c;
        public static final int Save=0x7f040004;
        public static final int Yes=0x7f04000e;
        public static final int app_name=0x7f040002;
        public static final int ga_api_key=0x7f040000;
        public static final int hello=0x7f040001;
    }
}
