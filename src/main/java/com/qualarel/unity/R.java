package com.qualarel.unity;

public final class R {
   private R() {
   }

   public static final class id {
      public static int native_share_app_icon;
      public static int native_share_app_name;
      public static int native_share_grid_view_holder;

      static {
         native_share_app_icon = 2131296491;
         native_share_app_name = 2131296492;
         native_share_grid_view_holder = 2131296493;
      }

      private id() {
      }
   }

   public static final class layout {
      public static int native_share_custom_dialog_holder;
      public static int native_share_grid_element;
      public static int native_share_grid_view;

      static {
         native_share_custom_dialog_holder = 2131492922;
         native_share_grid_element = 2131492923;
         native_share_grid_view = 2131492924;
      }

      private layout() {
      }
   }

   public static final class style {
      public static int Theme_NativeShareTransparent;

      static {
         Theme_NativeShareTransparent = 2131755289;
      }

      private style() {
      }
   }
}
