package cj;

import com.lanmetra.thechurchapp.R;

public class m {
    public static final int button_notification_pause = R.drawable.button_notification_pause;
    public static final int button_notification_play = R.drawable.button_notification_play;
    public static final int button_playback_custom_action_rewind_15 = R.drawable.button_playback_custom_action_rewind_15;
    public static final int button_playback_custom_action_fastforward_15 = R.drawable.button_playback_custom_action_fastforward_15;
}
