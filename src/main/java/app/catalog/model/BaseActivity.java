package app.catalog.model;

import androidx.appcompat.app.AppCompatActivity;

/** The AppCompat base of the catalog's activities. */
public abstract class BaseActivity extends AppCompatActivity
{
}
