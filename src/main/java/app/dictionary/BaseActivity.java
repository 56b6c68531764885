/*
 * Abstract AppCompatActivity subclass with no members of its own, so extending it adds no
 * behavior.
 */
package app.dictionary;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

}
