/*
 * Lets the user pick one of three mail templates, indexed 0, 1 and 2, with preview images loaded
 * by Glide from the server. The index in use arrives in the "mailStyle" intent extra, and loadData
 * marks that card grey with the 使用中 label. Each tap handler passes its index to useTemplate, which
 * asks the server to switch. On success it restores the old card, marks the new one, updates
 * mailStyle and sets an OK result carrying the index for the calling screen.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiMailSet extends AppCompatActivity {

    private Activity instance;
    /**
     * Application context used for colours and for Glide, so the image loads are bound to the
     * application rather than to this activity's lifecycle.
     */
    private Context context;
    /**
     * Index of the template in use; it changes only after the server accepts a switch, and it
     * decides which card gets restored on the next switch.
     */
    private int mailStyle;
    private CardView button1, button2, button3;
    private TextView text1, text2, text3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_mail_set);

        instance = this;
        context = getApplicationContext();

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which marks the first card.
        mailStyle = intent.getIntExtra("mailStyle", 0);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);

        text1 = findViewById(R.id.text1);
        text2 = findViewById(R.id.text2);
        text3 = findViewById(R.id.text3);

        ImageView img1, img2, img3;
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);

        // Preview files are numbered from 0 in line with the template indexes, so img1 shows
        // template 0; each loads at original size.
        Glide.with(context).load(My.url + "file/public/mail0.jpg")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .override(Target.SIZE_ORIGINAL)
                .into(img1);

        Glide.with(context).load(My.url + "file/public/mail1.jpg")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .override(Target.SIZE_ORIGINAL)
                .into(img2);

        Glide.with(context).load(My.url + "file/public/mail2.jpg")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .override(Target.SIZE_ORIGINAL)
                .into(img3);

        loadData();
    }

    private void loadData() {
        // An index outside 0 to 2 marks no card as in use.
        switch (mailStyle) {
            case 0:
                button1.setCardBackgroundColor(ContextCompat.getColor(context, R.color.text_grey));
                text1.setText("使用中");
                break;
            case 1:
                button2.setCardBackgroundColor(ContextCompat.getColor(context, R.color.text_grey));
                text2.setText("使用中");
                break;
            case 2:
                button3.setCardBackgroundColor(ContextCompat.getColor(context, R.color.text_grey));
                text3.setText("使用中");
                break;
        }
    }

    private void useTemplate(int id) {
        // Choosing the template already in use sends no request.
        if (mailStyle != id) {
            // The dialog stays up until endDialog runs at the end of the thread, after success or
            // either caught failure.
            Module.loadDialog(instance);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody submit = new HttpBody()
                                .add("user", My.user)
                                .add("command", "style_set")
                                .add("id", String.valueOf(id))
                                .build();

                        String result = Module.http(My.url + "main/backend/Api.php", submit);

                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // The server message is shown for every reply, but the cards change only
                        // when code is 1.
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                // The old card must be restored before mailStyle is overwritten
                                // below; e.g. switching from 0 to 2 turns card 1 back to light
                                // blue with 使用模板, marks card 3 grey with 使用中, then sets mailStyle
                                // to 2.
                                switch (mailStyle) {
                                    case 0:
                                        button1.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
                                        text1.setText("使用模板");
                                        break;
                                    case 1:
                                        button2.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
                                        text2.setText("使用模板");
                                        break;
                                    case 2:
                                        button3.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light_blue));
                                        text3.setText("使用模板");
                                        break;
                                }

                                switch (id) {
                                    case 0:
                                        button1.setCardBackgroundColor(ContextCompat.getColor(context, R.color.text_grey));
                                        text1.setText("使用中");
                                        break;
                                    case 1:
                                        button2.setCardBackgroundColor(ContextCompat.getColor(context, R.color.text_grey));
                                        text2.setText("使用中");
                                        break;
                                    case 2:
                                        button3.setCardBackgroundColor(ContextCompat.getColor(context, R.color.text_grey));
                                        text3.setText("使用中");
                                        break;
                                }

                                mailStyle = id;
                                Intent intent = new Intent();
                                intent.putExtra("mailStyle", mailStyle);
                                // Each successful switch overwrites the result, so the caller
                                // receives the last accepted index; if none succeeded, no result
                                // is set and the caller sees a cancelled return.
                                setResult(RESULT_OK, intent);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    Module.endDialog();
                }
            }.start();
        }
    }

    /**
     * Tap handlers are numbered from 1 but send indexes from 0.
     */
    public void template1(View v) {
        useTemplate(0);
    }

    public void template2(View v) {
        useTemplate(1);
    }

    public void template3(View v) {
        useTemplate(2);
    }

    /*结束页面*/
    public void end(View v) {
        finish();
    }
}
