package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.Equipment;
import com.lorrelor.smart.light.R;
import com.smart.light.core.services.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Dtest=StartApp; not one of the default tests): starts the app as
 * Android would, with two stand-in lights switched on, one locked with the password 0000 and one
 * open, lets the app's own scan thread find them, prints the rows of the list and writes a
 * screenshot to target/equipment.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BluetoothLeService service = AndroidHost.start(true);
        try {
            new StandInLight("A4:C1:38:00:00:01", "Desk lamp", 0, 0x20).powerOn();
            new StandInLight("A4:C1:38:00:00:02", "Hall light", 0, 0x61).powerOn();
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.lorrelor.smart.light");
            Equipment equipment = Robolectric.buildActivity(Equipment.class, launcher).setup().get();
            ListView list = equipment.findViewById(R.id.equipment_center_rl_listview);
            AndroidHost.idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 15000);

            System.out.println("Equipment shows " + list.getChildCount() + " lights:");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView info = row.findViewById(R.id.deviceInfo);
                System.out.println("  " + text(row, R.id.equipment_adapter_item_tv) + " | "
                        + text(row, R.id.deviceaddress) + " | "
                        + (info.getVisibility() == View.VISIBLE ? info.getText() : "(no status)"));
            }
            View screen = equipment.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/equipment.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            AndroidHost.stop(service);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
