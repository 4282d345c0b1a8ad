package cj;

import com.lanmetra.thechurchapp.R;

public class q_2 {
    public static final int error_default_title = R.string.error_default_title;
}
