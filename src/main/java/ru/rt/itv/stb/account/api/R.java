package ru.rt.itv.stb.account.api;

public final class R {

  private R() {}

  public static final class string {

    private string() {}

    public static final int rt_account_type = 2131558456;
    public static final int rt_auth_token_type = 2131558457;
  }
}
