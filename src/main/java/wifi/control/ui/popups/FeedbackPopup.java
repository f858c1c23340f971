/*
 * Asks the user how they feel about the app with three emoji, then turns into a follow-up screen
 * for the chosen mood. Tapping an emoji calls progressFeedbackScreen, which rewrites the title,
 * text and buttons of this same popup and hides the other emoji. Happy leads to the app's store
 * listing, while sad and angry open an email chooser with a feedback or complaint subject. Each
 * confirm logs a custom analytics event with the mood. Every path ends in dismiss, and the dismiss
 * listener turns the rating popup off through the service and finishes the activity.
 */
package wifi.control.ui.popups;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;

public class FeedbackPopup extends BasePopupWindow {
    public FeedbackPopup(final RemoteActivity context, View contentView) {
        super(context, contentView);
        final LinearLayout content = (LinearLayout) contentView.findViewById(R.id.content);
        final ImageView happy = (ImageView) content.findViewById(R.id.happy);
        ImageView sad = (ImageView) content.findViewById(R.id.sad);
        ImageView angry = (ImageView) content.findViewById(R.id.angry);

        // This type is not in the base class's ad list, so this listener is installed as is and no
        // interstitial is shown. The activity is finished inside the service callback, after the
        // rating popup has been deactivated.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                executeServiceCommand(new RemoteServiceCommandExecutor() {
                    @Override
                    public void onCommand(RemoteService remoteService) {
                        remoteService.deactivateRatingPopup();
                        context.finish();
                    }
                });
            }
        });

        happy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the happy screen, confirm opens the store and cancel only closes the popup,
                // which still runs the dismiss listener.
                progressFeedbackScreen("Great! We're happy you like it.",
                        "Please take 30 seconds to let other users know how you feel",
                        R.id.happy,
                        "Let's go",
                        "Not now",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Answers.getInstance().logCustom(new CustomEvent("Send feedback")
                                        .putCustomAttribute("mood", "happy"));
                                // The app's own package name selects its store listing.
                                final String appPackageName = mActivity.getPackageName();
                                try {
                                    // The market scheme targets an installed store app. When no
                                    // app can handle it, the web listing is opened instead.
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }

                                dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
            }
        });

        sad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressFeedbackScreen("Oh no! Let us make it up to you.",
                        "Please take a minute to tell us what's wrong so we can fix it.",
                        R.id.sad,
                        "Send feedback",
                        "Not now",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Answers.getInstance().logCustom(new CustomEvent("Send feedback")
                                        .putCustomAttribute("mood", "sad"));
                                // The message/rfc822 type with a chooser offers email apps. The
                                // subject is the app name in brackets followed by "Feedback".
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("message/rfc822");
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                i.putExtra(Intent.EXTRA_SUBJECT, "[" + context.getString(R.string.app_name) + "] Feedback");
                                try {
                                    mActivity.startActivity(Intent.createChooser(i, "Send feedback..."));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    // With no app to handle the chooser, a toast is shown, and
                                    // dismiss runs either way.
                                    Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                }
                                // Dismissing triggers the listener, so the activity finishes right
                                // after the mail app is started.
                                dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
            }
        });

        angry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressFeedbackScreen("We're sorry to hear that.",
                        "Please take a minute to report your complaint so we can check it ASAP.",
                        R.id.angry,
                        "File complaint",
                        "Not now",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Answers.getInstance().logCustom(new CustomEvent("Send feedback")
                                        .putCustomAttribute("mood", "angry"));

                                // Same flow as the sad path, but "Complaint" goes into the subject
                                // and "angry" is logged as the mood.
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("message/rfc822");
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                                i.putExtra(Intent.EXTRA_SUBJECT, "[" + context.getString(R.string.app_name) + "] Complaint");
                                try {
                                    mActivity.startActivity(Intent.createChooser(i, "Send feedback..."));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                }
                                dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
            }
        });


        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        // The body width is 85% of the current tab's width, truncated. For example, 720 px gives
        // 612 px.
        layoutParams.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85);
        content.setLayoutParams(layoutParams);
    }

    /**
     * Reconfigures the one popup in place rather than opening a new one. The id of the tapped
     * emoji decides which child of the emoji row stays visible, and the action buttons are then
     * made visible.
     */
    private void progressFeedbackScreen(String title, String text, int currentlySelectedMessageId, String okText, String cancelText, View.OnClickListener okClick, View.OnClickListener cancelClick) {
        TextView titleView = (TextView) getContentView().findViewById(R.id.feedback_title);
        titleView.setText(title);
        TextView textView = (TextView) getContentView().findViewById(R.id.feedback_text_content);
        textView.setText(text);
        TextView cancelBtn = (TextView) getContentView().findViewById(R.id.button_cancel);
        cancelBtn.setText(cancelText);
        // These setters replace any earlier listeners on the two buttons, so each call fully takes
        // over both actions.
        cancelBtn.setOnClickListener(cancelClick);
        TextView okBtn = (TextView) getContentView().findViewById(R.id.button_ok);
        okBtn.setText(okText);
        okBtn.setOnClickListener(okClick);
        LinearLayout emojiContainer = (LinearLayout) getContentView().findViewById(R.id.emoji_container);
        // Every child whose id differs from the chosen one is set GONE, and none is restored.
        // After one tap only the chosen emoji remains, and tapping it again just reapplies the
        // same screen.
        for (int i = 0; i < emojiContainer.getChildCount(); i++) {
            View child = emojiContainer.getChildAt(i);
            if (child.getId() != currentlySelectedMessageId) {
                child.setVisibility(View.GONE);
            }
        }
        LinearLayout actionButtons = (LinearLayout) getContentView().findViewById(R.id.action_buttons);
        actionButtons.setVisibility(View.VISIBLE);
    }
}
