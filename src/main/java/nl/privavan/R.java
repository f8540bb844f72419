package nl.privavan;

public final class R {
    public static final class attr {
        public static final int aspectRatio=0x7f01005a;
        public static final int aspectRatioEnabled=0x7f01005b;
        public static final int dominantMeasurement=0x7f01005c;
        /** the font of the typefaced text view */
        public static final int font=0x7f01008b;
        /** Theme attribute pointing to the TypefacedTextView parent style */
        public static final int typefacedTextViewStyle=0x7f01003f;
    }
    public static final class id {
        public static final int height=0x7f0b0014;
        public static final int width=0x7f0b0015;
    }
    public static final class plurals {
        public static final int days=0x7f0d0000;
        public static final int hours=0x7f0d0001;
        public static final int minutes=0x7f0d0002;
        public static final int seconds=0x7f0d0003;
        public static final int years=0x7f0d0004;
    }
    public static final class string {
        public static final int app_name=0x7f0e0014;
        /** Label indicating how long ago something was performed. */
        public static final int ago=0x7f0e0011;
    }
    public static final class style {
        public static final int Widget_TypefacedTextView=0x7f0f0093;
    }
    public static final class styleable {
        /** Attributes that can be used with a AspectRatioImageView.
           @see #AspectRatioImageView_aspectRatio
           @see #AspectRatioImageView_aspectRatioEnabled
           @see #AspectRatioImageView_dominantMeasurement
         */
        public static final int[] AspectRatioImageView={
                        0x7f01005a, 0x7f01005b, 0x7f01005c
                };
        /**
          <p>This symbol is the offset where the {@link nl.privavan.R.attr#aspectRatio}
          attribute's value can be found in the {@link #AspectRatioImageView} array.
        */
        public static final int AspectRatioImageView_aspectRatio=0;
        /**
          <p>This symbol is the offset where the {@link nl.privavan.R.attr#aspectRatioEnabled}
          attribute's value can be found in the {@link #AspectRatioImageView} array.
        */
        public static final int AspectRatioImageView_aspectRatioEnabled=1;
        /**
          <p>This symbol is the offset where the {@link nl.privavan.R.attr#dominantMeasurement}
          attribute's value can be found in the {@link #AspectRatioImageView} array.
        */
        public static final int AspectRatioImageView_dominantMeasurement=2;
        /** Attributes that can be used with a TypefacedTextView.
           @see #TypefacedTextView_font
         */
        public static final int[] TypefacedTextView={
                        0x7f01008b
                };
        /**
          <p>This symbol is the offset where the {@link nl.privavan.R.attr#font}
          attribute's value can be found in the {@link #TypefacedTextView} array.
        */
        public static final int TypefacedTextView_font=0;
    }
}
