package in.selrivo.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int invoice_logo = 0x7f040000;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080000;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0b0000;

    private xml() {}
  }
}
