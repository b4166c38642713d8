package cn.com.dalbelia.pocket.retrofit.context;

import java.util.Optional;

import retrofit2.Retrofit;

/**
 * The retrofit context, which enable to get {@link Retrofit} on demand.
 *
 */
public interface RetrofitContext {

    /**
     * Register {@link Retrofit} instance for the {@code retrofitName}
     *
     * @param retrofitName  the name of the retrofit to register, must be unique
     * @param retrofit the {@link Retrofit} to register
     * @return return the old instance, {@code null} if register first time.
     */
    Retrofit register(String retrofitName, Retrofit retrofit);

    /**
     * Unregister the {@link Retrofit} instance whose corresponding retrofit name is
     * {@code retrofitName}.
     *
     * @param retrofitName  the name to unregister
     * @return {@code true} if success to unregister
     */
    boolean unregister(String retrofitName);

    /**
     * Get the {@link Retrofit} instance whose corresponding retrofit name is
     * {@code retrofitName}.
     *
     * @param retrofitName the retrofit name of the {@link Retrofit} to get
     * @return an {@link Optional} for the {@link Retrofit} instance
     */
    Optional<Retrofit> getRetrofit(String retrofitName);

    /**
     * Whether there is a {@link Retrofit} instance whose corresponding retrofit name is
     * {@code retrofitName}.
     *
     * @param retrofitName the retrofit name to test
     * @return {@code true} if there is a registered {@link Retrofit} whose
     * corresponding retrofit name is {@code retrofitName}, otherwise {@code false}
     */
    boolean hasRetrofit(String retrofitName);

    /**
     * Test whether this {@link RetrofitContext} is empty.
     *
     * @return {@code true} if this {@link RetrofitContext} instance has no {@link Retrofit} instance, otherwise
     * {@code false}
     */
    boolean empty();
}
