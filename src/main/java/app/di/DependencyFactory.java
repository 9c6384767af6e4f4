/*
 * Builds a Reminder: get() pulls a Context and a second value from its providers, and newInstance
 * casts that value to TaskRepository before calling the constructor.
 */
package app.di;

import app.inject.Factory;
import app.provider.Provider;

import android.content.Context;

public final class DependencyFactory implements Factory {
  private final Provider contextProvider;
  private final Provider dependencyProvider;

  public DependencyFactory(Provider contextProvider, Provider dependencyProvider) {
    this.contextProvider = contextProvider;
    this.dependencyProvider = dependencyProvider;
  }

  public static DependencyFactory create(Provider contextProvider, Provider dependencyProvider) {
    return new DependencyFactory(contextProvider, dependencyProvider);
  }

  public static Reminder newInstance(Context context, Object repository) {
    // The cast happens here, so a provider returning anything other than a TaskRepository throws
    // ClassCastException at this point.
    return new Reminder(context, (TaskRepository) repository);
  }

  @Override
  public Reminder get() {
    return newInstance(
        (Context) this.contextProvider.get(),
        this.dependencyProvider.get()
    );
  }
}
