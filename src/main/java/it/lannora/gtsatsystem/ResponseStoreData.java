/*
 * Callback that receives a result packed in a Bundle through saveResult.
 */
package it.lannora.gtsatsystem;

import android.os.Bundle;

interface ResponseStoreData {
    public void saveResult(Bundle lData);
}
